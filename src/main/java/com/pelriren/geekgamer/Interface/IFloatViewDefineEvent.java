/*
 * Callbacks for a floating view: a custom key was tapped, or customizing has ended.
 */
package com.pelriren.geekgamer.Interface;

import x2.KeyConfig;

public interface IFloatViewDefineEvent {
	
	//通知自定义按键被点击
	public void OnClickDefineKbtn(KeyConfig keyConfig);
	
	//通知自定义结束
	public void OnClickOver();
}
