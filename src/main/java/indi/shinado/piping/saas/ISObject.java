package indi.shinado.piping.saas;

/** A record of the cloud store. */
public interface ISObject {

    String getObjectId();

    Object get(String key);
}
