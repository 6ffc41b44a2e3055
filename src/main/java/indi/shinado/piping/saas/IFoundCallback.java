/*
 * Answers a cloud query: the matching records, or a failure message.
 */
package indi.shinado.piping.saas;

import java.util.List;

public interface IFoundCallback {

    void found(List<ISObject> objects);

    void onFailed(String e);
}
