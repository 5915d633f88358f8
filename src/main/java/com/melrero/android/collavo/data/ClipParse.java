package com.melrero.android.collavo.data;

import com.parse.ParseObject;

/**
 * Clip.update forwards here when parseObj is set.
 */
public class ClipParse {

    public ClipParse() {

    }

    public ClipParse(ParseObject po) {

    }

    public void update(Clip clip) {

    } // end of method

} // end of class
