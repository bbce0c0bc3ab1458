/*
 * Carries one wallpaper entry's metadata as a Serializable bean, with a getter and a setter for
 * each field. GetNewWallpaperRequest.parse creates each instance and copies every JSON key of the
 * same name into the matching setter, so the field names double as the reply's key names. Setters
 * store values as given with no checks, and toString dumps every field for logging.
 */
package com.dormeno.callrecorderpro.info;

import java.io.Serializable;

public class WallpaperInfomation implements Serializable {

    /**
     * Fixed stream identifier for Java serialization. Changing it makes instances serialized
     * earlier fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -2819363273558488807L;
    /**
     * String fields stay null on a new instance until their setter is called. parse sets each of
     * them from getString, which throws when the key is absent.
     */
    private String author;
    private String authornum;
    private String bigsrc;
    private String cate;
    private String catenm;
    /**
     * Counter fields default to 0 on a new instance. parse fills them through getInt, which throws
     * when the key is missing or its value is not numeric.
     */
    private int clickcnt;
    private int commentcnt;
    /**
     * contents and introduction hold free text from the reply and go into toString unmodified, so
     * logging an instance can produce long output.
     */
    private String contents;
    private String delyn;
    private int downloadcnt;
    private String email;
    private String homepage;
    private String introduction;
    /**
     * keynum is kept as an int while authornum is a String. parse reads each one with the matching
     * getInt or getString, so changing a field's type here means changing that call too.
     */
    private int keynum;
    private String keyword;
    private String license;
    private String licensenm;
    private int likeitcnt;
    /**
     * limitfirst and limitlast arrive as a pair of ints from the reply. This class stores them
     * independently and does not check their order.
     */
    private int limitfirst;
    private int limitlast;
    private String linkurl;
    private String midsrc;
    private String name;
    private String nicknm;
    private String nicksrc;
    /**
     * seq holds the integer from the JSON "seq" key. GetNewWallpaperRequest.request posts an
     * integer under that same key name.
     */
    private int seq;
    private String smallsrc;
    private String statuscd;
    private String title;
    private String userip;

    /**
     * Each accessor is a plain field read or write with no copying or validation, so callers that
     * share an instance see each other's changes.
     */
    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthornum() {
        return authornum;
    }

    public void setAuthornum(String authornum) {
        this.authornum = authornum;
    }

    public String getBigsrc() {
        return bigsrc;
    }

    public void setBigsrc(String bigsrc) {
        this.bigsrc = bigsrc;
    }

    public String getCate() {
        return cate;
    }

    public void setCate(String cate) {
        this.cate = cate;
    }

    public String getCatenm() {
        return catenm;
    }

    public void setCatenm(String catenm) {
        this.catenm = catenm;
    }

    public int getClickcnt() {
        return clickcnt;
    }

    public void setClickcnt(int clickcnt) {
        this.clickcnt = clickcnt;
    }

    public int getCommentcnt() {
        return commentcnt;
    }

    public void setCommentcnt(int commentcnt) {
        this.commentcnt = commentcnt;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getDelyn() {
        return delyn;
    }

    public void setDelyn(String delyn) {
        this.delyn = delyn;
    }

    public int getDownloadcnt() {
        return downloadcnt;
    }

    public void setDownloadcnt(int downloadcnt) {
        this.downloadcnt = downloadcnt;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getHomepage() {
        return homepage;
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public int getKeynum() {
        return keynum;
    }

    public void setKeynum(int keynum) {
        this.keynum = keynum;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getLicensenm() {
        return licensenm;
    }

    public void setLicensenm(String licensenm) {
        this.licensenm = licensenm;
    }

    public int getLikeitcnt() {
        return likeitcnt;
    }

    public void setLikeitcnt(int likeitcnt) {
        this.likeitcnt = likeitcnt;
    }

    public int getLimitfirst() {
        return limitfirst;
    }

    public void setLimitfirst(int limitfirst) {
        this.limitfirst = limitfirst;
    }

    public int getLimitlast() {
        return limitlast;
    }

    public void setLimitlast(int limitlast) {
        this.limitlast = limitlast;
    }

    public String getLinkurl() {
        return linkurl;
    }

    public void setLinkurl(String linkurl) {
        this.linkurl = linkurl;
    }

    public String getMidsrc() {
        return midsrc;
    }

    public void setMidsrc(String midsrc) {
        this.midsrc = midsrc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNicknm() {
        return nicknm;
    }

    public void setNicknm(String nicknm) {
        this.nicknm = nicknm;
    }

    public String getNicksrc() {
        return nicksrc;
    }

    public void setNicksrc(String nicksrc) {
        this.nicksrc = nicksrc;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getSmallsrc() {
        return smallsrc;
    }

    public void setSmallsrc(String smallsrc) {
        this.smallsrc = smallsrc;
    }

    public String getStatuscd() {
        return statuscd;
    }

    public void setStatuscd(String statuscd) {
        this.statuscd = statuscd;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUserip() {
        return userip;
    }

    public void setUserip(String userip) {
        this.userip = userip;
    }

    /**
     * Builds a debug string that lists every field in declaration order. String values are wrapped
     * in single quotes, so a null one prints as 'null', while ints print bare; for example, a new
     * instance shows clickcnt=0.
     */
    @Override
    public String toString() {
        return "WallpaperInfomation{" +
                "author='" + author + '\'' +
                ", authornum='" + authornum + '\'' +
                ", bigsrc='" + bigsrc + '\'' +
                ", cate='" + cate + '\'' +
                ", catenm='" + catenm + '\'' +
                ", clickcnt=" + clickcnt +
                ", commentcnt=" + commentcnt +
                ", contents='" + contents + '\'' +
                ", delyn='" + delyn + '\'' +
                ", downloadcnt=" + downloadcnt +
                ", email='" + email + '\'' +
                ", homepage='" + homepage + '\'' +
                ", introduction='" + introduction + '\'' +
                ", keynum=" + keynum +
                ", keyword='" + keyword + '\'' +
                ", license='" + license + '\'' +
                ", licensenm='" + licensenm + '\'' +
                ", likeitcnt=" + likeitcnt +
                ", limitfirst=" + limitfirst +
                ", limitlast=" + limitlast +
                ", linkurl='" + linkurl + '\'' +
                ", midsrc='" + midsrc + '\'' +
                ", name='" + name + '\'' +
                ", nicknm='" + nicknm + '\'' +
                ", nicksrc='" + nicksrc + '\'' +
                ", seq=" + seq +
                ", smallsrc='" + smallsrc + '\'' +
                ", statuscd='" + statuscd + '\'' +
                ", title='" + title + '\'' +
                ", userip='" + userip + '\'' +
                '}';
    }
}
