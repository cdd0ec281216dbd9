/*
 * Gson fills these fields from the server's user JSON by matching field names to keys, so renaming
 * a field stops that value from being read. Keys absent from the JSON leave the Java defaults: 0,
 * 0.0, false or null. With getters only, a changed user is a newly parsed object.
 */
package com.pririvia.models;

/**
 * The signed-in user as the server returns it; the session keeps it as JSON.
 */
public class AppUserModel {
    private int id;
    private String name;
    private String email;
    private String phone;
    /**
     * Height and weight are whole numbers; SignUpActivity treats them as centimetres and kilograms
     * in the BMI.
     */
    private int height;
    private int weight;
    /**
     * Held in the server's UTC "yyyy-MM-dd'T'HH:mm:ss" form that SignUpActivity writes and
     * EditProfileActivity reads.
     */
    private String dob;
    private double bmi;
    private String status;
    private String gender;
    private String city;
    private String country;
    private String avatar;
    private String token;
    private boolean firstTimeUser;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public int getHeight() {
        return height;
    }

    public int getWeight() {
        return weight;
    }

    public String getDob() {
        return dob;
    }

    public double getBmi() {
        return bmi;
    }

    public String getStatus() {
        return status;
    }

    public String getGender() {
        return gender;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getToken() {
        return token;
    }

    public boolean isFirstTimeUser() {
        return firstTimeUser;
    }
}
