/*
 * A mutable holder of seventeen string fields. Each has a getter and a setter that store and
 * return the value as given, with no checks or conversion. Numbers such as height, weight and bmi
 * are text here too, unlike the int and double fields of AppUserModel, so any arithmetic needs
 * parsing first. A field that was never set reads as null.
 */
package com.pririvia.models;

/**
 * Profile fields that Session stores one by one in the shared preferences.
 */
public class User {
    private String id;
    private String fimo_name;
    private String name;
    private String email;
    private String phone;
    private String password;
    private String referral;
    private String dob;
    private String bmi;
    private String bio;
    private String height;
    private String weight;
    private String created_date;
    private String last_login;
    private String image;
    private String otp_status;
    private String otp;

    /**
     * Returns null until setId has been called.
     */
    public String getId() {
        return id;
    }

    /**
     * Accepts null and empty values alike; nothing is validated.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getFimo_name() {
        return fimo_name;
    }

    public void setFimo_name(String fimo_name) {
        this.fimo_name = fimo_name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getReferral() {
        return referral;
    }

    public void setReferral(String referral) {
        this.referral = referral;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getBmi() {
        return bmi;
    }

    /**
     * bmi is kept as the text it was given; no rounding or format is applied here.
     */
    public void setBmi(String bmi) {
        this.bmi = bmi;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getHeight() {
        return height;
    }

    /**
     * Stored as given; no unit or range is checked here.
     */
    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getCreated_date() {
        return created_date;
    }

    public void setCreated_date(String created_date) {
        this.created_date = created_date;
    }

    public String getLast_login() {
        return last_login;
    }

    public void setLast_login(String last_login) {
        this.last_login = last_login;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getOtp_status() {
        return otp_status;
    }

    public void setOtp_status(String otp_status) {
        this.otp_status = otp_status;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }
}
