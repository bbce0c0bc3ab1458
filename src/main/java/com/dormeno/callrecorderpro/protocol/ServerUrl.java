/*
 * Holds the hosts and request paths that request classes join into full URLs; for example,
 * GetNewWallpaperRequest appends NEW_WALLPAPER_PATH to SERVER_URL.
 */
package com.dormeno.callrecorderpro.protocol;

public class ServerUrl {

	/**
	 * Paths start with a slash and hosts have none at the end, so plain concatenation forms the
	 * URL.
	 */
	public static final String HOST = "http://www.server.example";
    public static final String APP_HOST = "http://m.rec.server.example";

	public static final String MAIL_VERSION_CHECK_SUBURL = "/app/init.ncn";
	public static final String MAIL_SEND_SUBURL = "/m/mail/send.ncn";

    public static final String SERVER_URL = "http://m.wp.server.example";
	public static final String CATEGORY_WALLPAPER_PATH = "/app/pic/cate/list.ncn";
    public static final String NEW_WALLPAPER_PATH = "/app/pic/recency/list.ncn";
	public static final String POPULAR_WALLPAPER_PATH = "/app/pic/best/list.ncn";
	public static final String WALLPAPER_DOWNLOAD_COUNT = "/comn/board/download.ncn";

}
