/*
 * Holds one student from the students reply, with a name, code and photo url fixed at
 * construction, plus a public isSelected flag that MainActivity sets by comparing names.
 */
package com.bramezo.portal.Models;

public class StudentModel {

    private String name;
    private String code;
    private String url;
    public boolean isSelected;

    public StudentModel(String name, String code, String url) {
        this.name = name;
        this.code = code;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getUrl() {
        return url;
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }
}
