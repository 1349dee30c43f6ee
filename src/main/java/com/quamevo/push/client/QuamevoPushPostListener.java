package com.quamevo.push.client;

/**
 * 服务器应答的回调: errcode 与是否出错
 */
public interface QuamevoPushPostListener {
	void postListener(String code, boolean isError);
}
