/*
 * Holds the dialog's texts, colours, dim amount, maximum bitmap size, pick types and icon layout.
 * Each value is set through a chainable setter that returns the same object and is read back
 * through a getter. The pick types default to gallery, then camera.
 */
package com.vansuita.pickimage.bundle;

import com.vansuita.pickimage.enums.EPickType;

import java.io.Serializable;

/**
 * Stand-in for the image picker library, which no registry here serves: how PickImageDialog looks
 * and what it offers. Only the members that the app calls.
 */
public class PickSetup implements Serializable {
    String title, progressText, cancelText, cameraButtonText, galleryButtonText;
    int titleColor, backgroundColor, progressTextColor, cancelTextColor;
    float dimAmount;
    boolean flip, systemDialog;
    int maxSize;
    EPickType[] pickTypes = {EPickType.GALLERY, EPickType.CAMERA};
    int iconGravity, buttonOrientation, galleryIcon, cameraIcon;

    public String getTitle() {
        return title;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String getCancelText() {
        return cancelText;
    }

    public int getCancelTextColor() {
        return cancelTextColor;
    }

    public float getDimAmount() {
        return dimAmount;
    }

    /**
     * @return the longest side, in pixels, of the bitmap handed back; 0 keeps the picture's size
     */
    public int getMaxSize() {
        return maxSize;
    }

    public EPickType[] getPickTypes() {
        return pickTypes;
    }

    public String getCameraButtonText() {
        return cameraButtonText;
    }

    public String getGalleryButtonText() {
        return galleryButtonText;
    }

    public int getIconGravity() {
        return iconGravity;
    }

    public int getButtonOrientation() {
        return buttonOrientation;
    }

    public int getGalleryIcon() {
        return galleryIcon;
    }

    public int getCameraIcon() {
        return cameraIcon;
    }

    public PickSetup setTitle(String title) {
        this.title = title;
        return this;
    }

    public PickSetup setTitleColor(int titleColor) {
        this.titleColor = titleColor;
        return this;
    }

    public PickSetup setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public PickSetup setProgressText(String progressText) {
        this.progressText = progressText;
        return this;
    }

    public PickSetup setProgressTextColor(int progressTextColor) {
        this.progressTextColor = progressTextColor;
        return this;
    }

    public PickSetup setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public PickSetup setCancelTextColor(int cancelTextColor) {
        this.cancelTextColor = cancelTextColor;
        return this;
    }

    public PickSetup setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        return this;
    }

    public PickSetup setFlip(boolean flip) {
        this.flip = flip;
        return this;
    }

    public PickSetup setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public PickSetup setPickTypes(EPickType... pickTypes) {
        this.pickTypes = pickTypes;
        return this;
    }

    public PickSetup setCameraButtonText(String cameraButtonText) {
        this.cameraButtonText = cameraButtonText;
        return this;
    }

    public PickSetup setGalleryButtonText(String galleryButtonText) {
        this.galleryButtonText = galleryButtonText;
        return this;
    }

    public PickSetup setIconGravityInt(int iconGravity) {
        this.iconGravity = iconGravity;
        return this;
    }

    public PickSetup setButtonOrientationInt(int buttonOrientation) {
        this.buttonOrientation = buttonOrientation;
        return this;
    }

    public PickSetup setSystemDialog(boolean systemDialog) {
        this.systemDialog = systemDialog;
        return this;
    }

    public PickSetup setGalleryIcon(int galleryIcon) {
        this.galleryIcon = galleryIcon;
        return this;
    }

    public PickSetup setCameraIcon(int cameraIcon) {
        this.cameraIcon = cameraIcon;
        return this;
    }
}
