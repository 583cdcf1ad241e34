package com.vansuita.pickimage.listeners;

import com.vansuita.pickimage.bean.PickResult;

/**
 * Stand-in for the image picker library, which no registry here serves: receives the picked image.
 */
public interface IPickResult {
    void onPickResult(PickResult r);
}
