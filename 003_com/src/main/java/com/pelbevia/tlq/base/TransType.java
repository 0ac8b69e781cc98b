package com.pelbevia.tlq.base;

/**
 * 客户端框架公共类
 * 
 * <p>
 * 提供字符操作的一些处理
 * 
 *
 */
public class TransType {
	
	/**
	 * 将字节数组转换为字符串并去除首尾空白
	 * 
	 * @param onefield 输入字节数组
	 * @return String 返回字符串
	 */
	public synchronized static String byteToString(byte onefield[]) {
        // trim also drops the zero padding of fixed-size buffers, since it removes chars up to
        // U+0020 at both ends. Uses the default charset.
        return (new String(onefield)).trim();
	}
}
