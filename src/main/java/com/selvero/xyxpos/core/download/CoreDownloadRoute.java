/*
 * Lists the two routes a download resource can be given: MASTER and DIRECT.
 */
package com.selvero.xyxpos.core.download;

/**
 * 下载资源路由声明。
 */
public enum CoreDownloadRoute {
	MASTER,
	DIRECT
}
