/*
 * Holds one back-navigation entry: the controller class to return to, the model it should show and
 * the view flipper page. toString prints all three for logging.
 */
package com.veldatro.android.lexisnexis.pojos;

import com.veldatro.android.lexisnexis.core.Controller;
import com.veldatro.android.lexisnexis.core.Model;

/**
 * This Class is an item on the BackStack to navigate back
 */
public class BackStackItem {

    /**
     * Starts at -1, but the only constructor always overwrites it with the caller's index.
     */
    public int viewFlipperIndex = -1;
    public Class<? extends Controller> controller;
    public Model<?> model;

    public BackStackItem(Class<? extends Controller> controller, Model<?> model, int viewFlipperIndex) {

        this.controller = controller;
        this.model = model;
        this.viewFlipperIndex = viewFlipperIndex;
    }

    @Override
    public String toString() {

        return "BackStackItem ( " + super.toString() +
                "    controller = " + controller +
                "    model = " + model +
                "    viewFlipperIndex = " + viewFlipperIndex +
                "     )";
    }
}
