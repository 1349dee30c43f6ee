package com.quamevo.push.client;

/**
 * 收到推送时回调 (code 1 与 2)
 */
public interface PushListener {
	void push(String code, String message);
}
