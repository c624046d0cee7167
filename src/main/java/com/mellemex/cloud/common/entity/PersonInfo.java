/*
 * Holds one identity card's data as strings plus two byte arrays. IDCardUtil.getPersonInfo fills
 * it from a card's success frame, ServiceUtil rebuilds it from a broadcast's extras, and the copy
 * constructor gives a duplicate whose arrays are not shared. Sex and nation hold the names
 * IDCardUtil maps the codes to, not the raw codes. The getters and setters store and return the
 * arrays as given, without copying them.
 */
package com.mellemex.cloud.common.entity;

/**
 * 身份证信息: the fields read from a card, its GUID, and its photo (JPEG) and fingerprint bytes.
 */
public class PersonInfo {
    private String name;
    private String sex;
    private String nation;
    private String birthday;
    private String address;
    private String idNumber;
    private String issueAuthority;
    private String termBegin;
    private String termEnd;
    private String guid;
    private byte[] photo;
    private byte[] fingerPrint;

    public PersonInfo() {
    }

    /**
     * Strings are shared because they can't change, but photo and fingerprint are cloned, so
     * editing the copy's bytes leaves the original untouched; a null array stays null.
     */
    public PersonInfo(PersonInfo other) {
        this.name = other.name;
        this.sex = other.sex;
        this.nation = other.nation;
        this.birthday = other.birthday;
        this.address = other.address;
        this.idNumber = other.idNumber;
        this.issueAuthority = other.issueAuthority;
        this.termBegin = other.termBegin;
        this.termEnd = other.termEnd;
        this.guid = other.guid;
        this.photo = other.photo == null ? null : other.photo.clone();
        this.fingerPrint = other.fingerPrint == null ? null : other.fingerPrint.clone();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getIssueAuthority() {
        return issueAuthority;
    }

    public void setIssueAuthority(String issueAuthority) {
        this.issueAuthority = issueAuthority;
    }

    public String getTermBegin() {
        return termBegin;
    }

    public void setTermBegin(String termBegin) {
        this.termBegin = termBegin;
    }

    public String getTermEnd() {
        return termEnd;
    }

    public void setTermEnd(String termEnd) {
        this.termEnd = termEnd;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Returns the stored array itself, so changes to it show in this object; IDCardUtil stores
     * JPEG bytes here, or null when the photo couldn't be decoded.
     */
    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    public byte[] getFingerPrint() {
        return fingerPrint;
    }

    public void setFingerPrint(byte[] fingerPrint) {
        this.fingerPrint = fingerPrint;
    }

    @Override
    public String toString() {
        // Prints only the array lengths, counting a null array as 0 bytes, so logging a person
        // doesn't dump the image or fingerprint data.
        return "PersonInfo{name=" + name + ", sex=" + sex + ", nation=" + nation + ", birthday=" + birthday
                + ", address=" + address + ", idNumber=" + idNumber + ", issueAuthority=" + issueAuthority
                + ", termBegin=" + termBegin + ", termEnd=" + termEnd + ", guid=" + guid
                + ", photo=" + (photo == null ? 0 : photo.length) + " bytes"
                + ", fingerPrint=" + (fingerPrint == null ? 0 : fingerPrint.length) + " bytes}";
    }
}
