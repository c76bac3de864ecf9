/*
 * Holds one profile field's name, type, value, privacy and required flags and variable name
 * through plain getters and setters.
 */
package com.solnono.everypost.utils;

import java.util.ArrayList;

/**
 * One field of the owner's profile as get_owner sends it. For LIST and RADIO fields
 * obj_collections holds the choices as {label, value}.
 */
public class OwnerFields {

    private String name;
    private String type;
    private String value;
    private boolean status_private;
    private String variable_name;
    private boolean required;
    /**
     * Starts empty so choices can be appended before any other setter runs; no code here replaces
     * it.
     */
    private ArrayList<String[]> obj_collections = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isStatus_private() {
        return status_private;
    }

    public void setStatus_private(boolean status_private) {
        this.status_private = status_private;
    }

    public String getVariable_name() {
        return variable_name;
    }

    public void setVariable_name(String variable_name) {
        this.variable_name = variable_name;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes alter this field.
     */
    public ArrayList<String[]> getObj_collections() {
        return obj_collections;
    }

    /**
     * Appends one {label, value} choice.
     */
    public void setObj_collections(String[] collection) {
        // Each call adds one more choice: passing the same pair twice leaves a duplicate, and
        // nothing here clears the list.
        obj_collections.add(collection);
    }
}
