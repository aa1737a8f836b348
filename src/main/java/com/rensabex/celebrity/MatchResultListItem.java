/*
 * Holds one item of a finished match as plain strings: code, name, description, image and result,
 * all fixed at construction.
 */
package com.rensabex.celebrity;

/**
 * One item of a finished match. Result is "0" unanswered, "1" right, "2" wrong.
 */
class MatchResultListItem {

    /**
     * There are no setters, so a result row never changes once built, unlike the friend items,
     * which can update their status.
     */
    private String itemCode, name, description, image, result;

    public MatchResultListItem(String itemCode, String name, String description, String image, String result) {
        this.itemCode = itemCode;
        this.name = name;
        this.description = description;
        this.image = image;
        this.result = result;
    }

    public String getItemCode() {
        return itemCode;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getResult() {
        return result;
    }

}
