/*
 * Immutable holder for one pack's code, name, image value and count, all kept as the strings read
 * from the JSON fields pc, na, im and co.
 */
package com.rensabex.celebrity;

class ChallengePackListItem {
    private String packCode, name, image, count;

    public ChallengePackListItem(String packCode, String name, String image, String count) {
        this.packCode = packCode;
        this.name = name;
        this.image = image;
        this.count = count;
    }

    public String getPackCode() {
        return packCode;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getCount() {
        return count;
    }
}
