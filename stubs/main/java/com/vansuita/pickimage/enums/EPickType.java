package com.vansuita.pickimage.enums;

/**
 * Stand-in for the image picker library, which no registry here serves: where a picture comes from.
 */
public enum EPickType {
    GALLERY, CAMERA
}
