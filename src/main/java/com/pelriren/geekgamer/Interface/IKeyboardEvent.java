/*
 * Callback that reports which key configuration is being opened for property editing.
 */
package com.pelriren.geekgamer.Interface;

import x2.KeyConfig;

public interface IKeyboardEvent {
	
	/*
	 * 通知某个按键在进行属性编辑
	 */
	public void propertyEdit(KeyConfig keyConfig);
}
