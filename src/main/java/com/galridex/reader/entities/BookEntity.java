/*
 * Holds one store or library item. Each field has a plain getter and setter that neither validates
 * nor reads other fields, so the object carries exactly what its builder set. The two primitive
 * fields default to 0 and false.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable store or library item. Books, packages, assessments, videos and courses all use it,
 * told apart by productType. Prices, discount, counts and the cart JSON (bookJsonObject) are kept as
 * strings; fields that a product type does not fill stay null. "Donload" in the download status
 * accessors is the spelling the callers use.
 */
public class BookEntity implements Serializable {
    /**
     * Fixed at 1 so instances passed through Intents or Bundles deserialize while the field layout
     * stays compatible. Changing it makes older serialized instances fail to read.
     */
    private static final long serialVersionUID = 1L;

    private String bookId;
    /**
     * Kept apart from bookId and set on its own. Nothing here keeps the two consistent.
     */
    private String bookIdExist;
    private String title;
    private String author;
    private String publisher;
    private String description;
    private String subject;
    /**
     * The item kind is a free string with no check against known values, so a misspelled type is
     * stored as given.
     */
    private String productType;
    private String bookType;
    /**
     * The cart JSON is held as text and never parsed here. Callers parse it and handle null when a
     * product type does not fill it.
     */
    private String bookJsonObject;
    /**
     * Price, MRP and discount are unparsed strings. Any arithmetic needs parsing by the caller,
     * who must handle null or non-numeric text.
     */
    private String price;
    private String mrp;
    private String discount;
    private String displayLanguage;
    /**
     * The download status is a string with no fixed set of values enforced. The field name matches
     * the spelling of its accessors.
     */
    private String donloadStatus;
    private String sizeInMb;
    private String thumbnailUrl;
    /**
     * The question count is a string like the others. An item type that leaves it unset keeps it
     * null.
     */
    private String totalQuestionCount;
    private String videoUrl;
    private String webUrlId;
    /**
     * Primitive, so an item that never sets it reads 0 rather than null.
     */
    private int videoDuration;
    /**
     * Primitive boolean, false until setIsSample is called.
     */
    private boolean isSample;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookIdExist() {
        return bookIdExist;
    }

    public void setBookIdExist(String bookIdExist) {
        this.bookIdExist = bookIdExist;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getBookType() {
        return bookType;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    /**
     * Returns the stored text unchanged, with no copy or parsing.
     */
    public String getBookJsonObject() {
        return bookJsonObject;
    }

    public void setBookJsonObject(String bookJsonObject) {
        this.bookJsonObject = bookJsonObject;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getDisplayLanguage() {
        return displayLanguage;
    }

    public void setDisplayLanguage(String displayLanguage) {
        this.displayLanguage = displayLanguage;
    }

    public String getDonloadStatus() {
        return donloadStatus;
    }

    public void setDonloadStatus(String donloadStatus) {
        this.donloadStatus = donloadStatus;
    }

    public String getSizeInMb() {
        return sizeInMb;
    }

    public void setSizeInMb(String sizeInMb) {
        this.sizeInMb = sizeInMb;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getTotalQuestionCount() {
        return totalQuestionCount;
    }

    public void setTotalQuestionCount(String totalQuestionCount) {
        this.totalQuestionCount = totalQuestionCount;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getWebUrlId() {
        return webUrlId;
    }

    public void setWebUrlId(String webUrlId) {
        this.webUrlId = webUrlId;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    public boolean isSample() {
        return isSample;
    }

    /**
     * The setter is named setIsSample while the getter is isSample, so code that pairs accessors
     * by name sees different names for the same field.
     */
    public void setIsSample(boolean isSample) {
        this.isSample = isSample;
    }
}
