package com.quamevo.push.client;

/**
 * 更新通知 (code 6) 的文件下载
 */
public interface BeginDownloadListener {
	/**
	 * 返回下载文件要写入的路径
	 */
	String openDownloadDir();

	void Downloadsucceed();

	void DownloadFailure();
}
