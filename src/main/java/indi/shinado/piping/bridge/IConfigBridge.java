package indi.shinado.piping.bridge;

/** What the settings dialogs ask of the launcher. */
public interface IConfigBridge {

    int WALLPAPER = 1;

    void config(int which);
}
