/*
 * The colour kinds; InternalConfigs builds each stored text colour's key from the enum's name.
 */
package com.ss.aris.open.console.functionality;

public interface ITextureAris {

    enum ColorType {
        THEME
    }
}
