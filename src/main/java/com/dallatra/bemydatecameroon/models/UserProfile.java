/*
 * Holds one user's profile as public fields, mostly strings plus two Date values, with a getter
 * and setter for each field. It can be built empty and filled by setters, or filled at once by the
 * long constructor, which sets every field except country. The class does no validation or
 * conversion, so values are kept exactly as given.
 */
package com.dallatra.bemydatecameroon.models;

import java.util.Date;

public class UserProfile {

    public String about_u;
    /**
     * age and dob are independent strings; nothing here derives one from the other or checks that
     * they agree.
     */
    public String age;
    public String country;
    public String district;
    public String dob;
    public String email;
    public String gender;
    public String image_thumb;
    public String image_url;
    public String interests;
    /**
     * The two Date fields hold the references passed in, so later changes to those Date objects
     * show through this profile.
     */
    public Date last_login;
    public String location;
    public String name;
    public String phonenumber;
    public String reg_phonenumber;
    public String seek;
    public Date timestamp;
    public String user_id;

    /**
     * Leaves every field null until it is set.
     */
    public UserProfile() {
    }

    /**
     * Arguments are positional and many are adjacent Strings, so swapping two, such as email and
     * gender, still compiles but stores values in the wrong fields; the order also differs from
     * the field order, starting with last_login and ending with timestamp.
     */
    public UserProfile(Date last_login, String about_u, String seek, String interests, String location, String district, String dob, String age, String email, String gender, String name, String phonenumber, String user_id,
             String reg_phonenumber, String image_thumb, String image_url, Date timestamp) {
        this.last_login = last_login;
        this.about_u = about_u;
        this.seek = seek;
        this.interests = interests;
        this.location = location;
        this.district = district;
        this.dob = dob;
        this.age = age;
        this.email = email;
        this.gender = gender;
        this.name = name;
        this.phonenumber = phonenumber;
        this.user_id = user_id;
        this.reg_phonenumber = reg_phonenumber;
        this.image_thumb = image_thumb;
        this.image_url = image_url;
        this.timestamp = timestamp;
    }

    /**
     * Fields are public, so these accessors are only one route; direct field writes have the same
     * effect.
     */
    public String  getAbout_u() {
        return about_u;
    }

    public String getAge() {
        return age;
    }

    public String getCountry() {
        return country;
    }

    public String getDistrict() {
        return district;
    }

    public String getDob() {
        return dob;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public String getImage_thumb() {
        return image_thumb;
    }

    public String getImage_url() {
        return image_url;
    }

    public String  getInterests() {
        return interests;
    }

    public Date  getLast_login() {
        return last_login;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public String getReg_phonenumber() {
        return reg_phonenumber;
    }

    public String  getSeek() {
        return seek;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String  getUser_id() {
        return user_id;
    }

    public void setAbout_u(String about_u) {
        this.about_u = about_u;
    }

    public void setAge(String age) {
        this.age = age;
    }

    /**
     * country is set only here or by direct field access, since no constructor takes it.
     */
    public void setCountry(String country) {
        this.country = country;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setImage_thumb(String image_thumb) {
        this.image_thumb = image_thumb;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public void setInterests(String interests) {
        this.interests = interests;
    }

    public void setLast_login(Date last_login) {
        this.last_login = last_login;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public void setReg_phonenumber(String reg_phonenumber) {
        this.reg_phonenumber = reg_phonenumber;
    }

    public void setSeek(String seek) {
        this.seek = seek;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
}
