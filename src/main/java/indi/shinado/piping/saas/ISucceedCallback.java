/*
 * Answers a cloud save: the new record's id, or a failure message.
 */
package indi.shinado.piping.saas;

public interface ISucceedCallback {

    void onSucceed(String objectId);

    void onFail(String message);
}
