/*
 * Ordered, serializable list of title/description pairs. put updates pairs with a matching title
 * or appends a new one, and remove deletes every pair with that title. The copy constructors and
 * setAttributes build a new ArrayList, so adding to or removing from one list does not change the
 * other, but the DetailPair objects are shared between them.
 */
package com.galrorel.ipdemonstrator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DetailPairList implements Serializable {
    private List<DetailPair> attributes;

    DetailPairList() {
        attributes = new ArrayList<>();
    }

    public DetailPairList(DetailPair pair) {
        attributes = new ArrayList<>();
        attributes.add(pair);
    }

    public DetailPairList(String detail, String description) {
        attributes = new ArrayList<>();
        attributes.add(new DetailPair(detail, description));
    }

    DetailPairList(DetailPairList list){
            attributes = new ArrayList<>(list.getAttributes());
    }

    DetailPairList(List<DetailPair> list){
        attributes = new ArrayList<>(list);
    }

    /**
     * Every pair whose title equals detail gets the new description, so duplicate titles are all
     * updated; a new pair is appended only when none matched. Returns this for chaining.
     */
    public DetailPairList put(String detail, String description) {
        boolean found = false;
        for (DetailPair detailPair :
                attributes) {
            if (detailPair.getTitle().equals(detail)) {
                detailPair.setDescription(description);
                found = true;
            }
        }

        if (!found) {
            attributes.add(new DetailPair(detail, description));
        }

        return this;
    }

    public boolean remove(String title) {
        boolean success = false;
        for (int index = 0; index < attributes.size(); index++) {
            if (attributes.get(index).getTitle().equals(title)) {
                attributes.remove(index);
                success = true;
                // Stepping index back re-checks the element that shifted into this slot, so
                // adjacent duplicates are also removed.
                index--;
            }
        }
        return success;
    }

    /**
     * Returns the live list, so a caller's changes alter this object.
     */
    public List<DetailPair> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<DetailPair> list) {
        attributes = new ArrayList<>(list);
    }

    /**
     * An inner, non-static class, so each pair refers to its enclosing DetailPairList, and
     * serializing a pair writes that list too.
     */
    public class DetailPair implements Serializable {
        private String title, description;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public DetailPair(String title, String description) {
            this.title = title;
            this.description = description;
        }
    }


}
