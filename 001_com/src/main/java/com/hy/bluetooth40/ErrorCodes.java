/*
 * Defines integer result codes, converts raw status values into them and renders them as text for
 * logs. checkResult treats 0 and 0x9000 as SUCCESS and sets the high bit on anything else, logging
 * describeError's text together with a file and line taken from the stack trace. describeError
 * switches over the named codes and falls back to a hex dump, so a raw status whose value matches
 * the low bits of an ERR_ constant ends up with that constant's message.
 */
package com.hy.bluetooth40;

import com.hy.log.Logger;

/**
 * Every ERR_ constant and FAILURE has bit 31 set, so each is negative as an int, while SUCCESS is
 * 0 and the STATUS_ values are small positives.
 */
public class ErrorCodes {

	/** 操作成功 **/
	public static final int SUCCESS = 0;

	/** 操作失败 **/
	public static final int FAILURE = 0x80000000;

	/** 未知错误 **/
	public static final int ERR_UNKNOWN = 0x80000001;

	/** 无效参数 **/
	public static final int ERR_INVALID_PARAM = 0x80000002;

	/** 函数不支持 **/
	public static final int ERR_NOT_SUPPORTED = 0x80000003;

	/** 空间不足 **/
	public static final int ERR_INSUFFICIENT_SPACE = 0x80000004;

	/** 偏移超出范围 **/
	public static final int ERR_OFFSET_RANGE = 0x80000005;

	/** 没有初始化容器列 **/
	public static final int ERR_NOT_INITIALIZED = 0x80000006;

	/** 互斥锁错误 **/
	public static final int ERR_MUTEX = 0x80000007;

	/** 容器不存在 **/
	public static final int ERR_CONTAINER_NOT_FOUND = 0x80000008;

	/** 容器已存在 **/
	public static final int ERR_CONTAINER_EXISTS = 0x80000009;

	/** 私钥文件长度错误 **/
	public static final int ERR_KEY_FILE_LENGTH = 0x8000000A;

	/** 容器已满 **/
	public static final int ERR_CONTAINER_FULL = 0x8000000B;

	/** 设备不存在 **/
	public static final int ERR_DEVICE_NOT_FOUND = 0x8000000C;

	/** 无效的句柄 **/
	public static final int ERR_INVALID_HANDLE = 0x8000000D;

	/** 没有初始化容器列 **/
	public static final int ERR_LIST_NOT_INITIALIZED = 0x8000000E;

	/** 对象已满 **/
	public static final int ERR_OBJECT_FULL = 0x8000000F;

	/** 密钥没找到 **/
	public static final int ERR_KEY_NOT_FOUND = 0x80000010;

	/** 密钥没找到 **/
	public static final int ERR_KEY_NOT_FOUND_2 = 0x80000011;

	/** CLA与线路保护属性 **/
	public static final int ERR_CLA_SECURITY = 0x80006900;

	/** 状态机不满足 **/
	public static final int ERR_STATE = 0x80006901;

	/** 文件类型不匹配 **/
	public static final int ERR_FILE_TYPE = 0x80006981;

	/** 安全状态不满足 **/
	public static final int ERR_SECURITY_STATUS = 0x80006982;

	/** 密钥锁定 **/
	public static final int ERR_KEY_LOCKED = 0x80006983;

	/** 引用数据无效 **/
	public static final int ERR_REF_DATA = 0x80006984;

	/** 用户取消或者使用条件不满足 **/
	public static final int ERR_USER_CANCELLED = 0x80006985;

	/** 没有EF被选择 **/
	public static final int ERR_NO_EF_SELECTED = 0x80006986;

	/** 线路保护错误 **/
	public static final int ERR_LINE_PROTECTION = 0x80006988;

	/** 数据域有错误 **/
	public static final int ERR_DATA_FIELD = 0x80006A80;

	/** 无MF或者卡片锁定 **/
	public static final int ERR_NO_MF_OR_CARD_LOCKED = 0x80006A81;

	/** 文件未找到 **/
	public static final int ERR_FILE_NOT_FOUND = 0x80006A82;

	/** 记录未找到 **/
	public static final int ERR_RECORD_NOT_FOUND = 0x80006A83;

	/** 空间不足 **/
	public static final int ERR_NO_SPACE = 0x80006A84;

	/** 参数错误 **/
	public static final int ERR_PARAM = 0x80006A86;

	/** 文件已经存在 **/
	public static final int ERR_FILE_EXISTS = 0x80006A89;

	/** KEY文件没有建立 **/
	public static final int ERR_KEY_FILE_MISSING = 0x80006A8B;

	/** 偏移超出范围 **/
	public static final int ERR_OFFSET_OUT_OF_RANGE_2 = 0x80006B00;

	/** LC应该为XX **/
	public static final int ERR_LC_INVALID = 0x80006C00;

	/** 无响应数据 **/
	public static final int ERR_NO_RESPONSE_DATA = 0x80006F00;

	/** 取响应，XX为返回 **/
	public static final int ERR_GET_RESPONSE = 0x80006100;

	/** 验证失败，还剩下X **/
	public static final int ERR_VERIFY_FAILED = 0x800063C0;

	/** CLA不支持或错误 **/
	public static final int ERR_CLA_NOT_SUPPORTED = 0x80006E00;

	/** INS不支持或错误 **/
	public static final int ERR_INS_NOT_SUPPORTED = 0x80006D00;

	/** 长度错误 **/
	public static final int ERR_LENGTH = 0x80006700;

	/** 用户超时，MAC无效 **/
	public static final int ERR_MAC_INVALID = 0x80009302;

	/** MAC和TAC不可 **/
	public static final int ERR_MAC_TAC = 0x80009406;

	/** 资金不足 **/
	public static final int ERR_INSUFFICIENT_FUNDS = 0x80009401;

	/** 不支持的密钥索引 **/
	public static final int ERR_KEY_INDEX = 0x80009403;

	// further plain status values
	public static final int STATUS_12 = 12;
	/**
	 * These small positive values sit outside the high-bit scheme; passed to checkResult, 13 would
	 * become 0x8000000D, which describeError prints with the ERR_INVALID_HANDLE message.
	 */
	public static final int STATUS_13 = 13;
	public static final int STATUS_15 = 15;
	public static final int STATUS_16 = 16;
	public static final int STATUS_17 = 17;
	public static final int STATUS_18 = 18;
	public static final int STATUS_19 = 19;
	public static final int STATUS_20 = 20;
	/**
	 * Same value as STATUS_20, the largest of the STATUS_ constants.
	 */
	public static final int STATUS_MAX = 20;

	/**
	 * Anything other than 0 or 0x9000 is ORed with FAILURE, logged and returned. OR-ing is
	 * idempotent, so an already-mapped code such as 0x80000002 comes back unchanged, while a raw
	 * 0x6A82 becomes 0x80006A82, ERR_FILE_NOT_FOUND.
	 */
	public static int checkResult(int errCode) {

		if (errCode == ErrorCodes.SUCCESS || errCode == 0x00009000) {
			return ErrorCodes.SUCCESS;
		} else {

			// Bit 31 is forced on, so the result is negative and never equals SUCCESS, while the
			// low 31 bits of errCode pass through as they are.
			int retCode = ErrorCodes.FAILURE | errCode;
			// Stack element 3 of the current thread is read twice to name a file and line; nothing
			// appears unless Settings.verboseEnabled is true, since Logger.error checks it.
			Logger.error("Error:[" + Thread.currentThread().getStackTrace()[3].getFileName() + "," + Thread.currentThread().getStackTrace()[3].getLineNumber() + "]" + ErrorCodes.describeError(retCode));

			return retCode;
		}
	}

	/**
	 * Expects full codes with bit 31 set, as checkResult returns; a raw status such as 0x6A82
	 * matches no case and takes the default branch.
	 */
	public static String describeError(int ret) {

		// Every branch, default included, overwrites this, so the method never returns an empty
		// string.
		String errMsg = "";

		// Case order differs from declaration order; Java rejects duplicate case labels, so each
		// constant matched here holds a distinct value.
		switch (ret) {

		// Lets a caller label a success result directly; checkResult itself only describes
		// non-success codes.
		case SUCCESS:
			errMsg = "0->成功";
			break;
		case FAILURE:
			errMsg = "0x80000000->失败";
			break;
		case ERR_UNKNOWN:
			errMsg = "0x80000001->未知错误";
			break;
		case ERR_INVALID_PARAM:
			errMsg = "0x80000002->无效参数";
			break;
		case ERR_NOT_SUPPORTED:
			errMsg = "0x80000003->函数不支持";
			break;
		case ERR_INSUFFICIENT_SPACE:
			errMsg = "0x80000004->空间不足";
			break;
		case ERR_OFFSET_RANGE:
			errMsg = "0x80000005->偏移超出范围";
			break;
		case ERR_NOT_INITIALIZED:
			errMsg = "0x80000006->没有初始化容器列";
			break;
		case ERR_MUTEX:
			errMsg = "0x80000007->互斥锁错误";
			break;
		case ERR_CONTAINER_NOT_FOUND:
			errMsg = "0x80000008->容器不存在";
			break;
		case ERR_CONTAINER_EXISTS:
			errMsg = "0x80000009->容器已存在";
			break;
		case ERR_KEY_FILE_LENGTH:
			errMsg = "0x8000000A->私钥文件长度错误";
			break;
		case ERR_CONTAINER_FULL:
			errMsg = "0x8000000B->容器已满";
			break;
		case ERR_DEVICE_NOT_FOUND:
			errMsg = "0x8000000C->设备不存在";
			break;
		case ERR_INVALID_HANDLE:
			errMsg = "0x8000000D->无效的句柄";
			break;
		case ERR_LIST_NOT_INITIALIZED:
			errMsg = "0x8000000E->没有初始化容器列";
			break;
		case ERR_OBJECT_FULL:
			errMsg = "0x8000000F->对象已满";
			break;
		case ERR_KEY_NOT_FOUND:
			errMsg = "0x80000010->密钥没找到";
			break;
		case ERR_KEY_NOT_FOUND_2:
			errMsg = "0x80000011->密钥没找到";
			break;
		// Matching is by exact value, so a code differing only in its low byte, such as
		// 0x80006101, falls to default rather than this case.
		case ERR_GET_RESPONSE:
			errMsg = "0x80006100->取响应，XX为返回?";
			break;
		case ERR_VERIFY_FAILED:
			errMsg = "0x800063C0->验证失败，还剩下X";
			break;
		case ERR_LENGTH:
			errMsg = "0x80006700->长度错误";
			break;
		case ERR_CLA_SECURITY:
			errMsg = "0x80006900->CLA与线路保护属性";
			break;
		case ERR_STATE:
			errMsg = "0x80006901->状态机不满足";
			break;
		case ERR_FILE_TYPE:
			errMsg = "0x80006981->文件类型不匹配";
			break;
		case ERR_SECURITY_STATUS:
			errMsg = "0x80006982->安全状态不满足";
			break;
		case ERR_KEY_LOCKED:
			errMsg = "0x80006983->密钥锁定";
			break;
		case ERR_REF_DATA:
			errMsg = "0x80006984->引用数据无效";
			break;
		case ERR_USER_CANCELLED:
			errMsg = "0x80006985->用户取消或者使用条件不满足";
			break;
		case ERR_NO_EF_SELECTED:
			errMsg = "0x80006986->没有EF被选择";
			break;
		case ERR_LINE_PROTECTION:
			errMsg = "0x80006988->线路保护错误";
			break;
		case ERR_DATA_FIELD:
			errMsg = "0x80006A80->数据域有错误";
			break;
		case ERR_NO_MF_OR_CARD_LOCKED:
			errMsg = "0x80006A81->无MF或者卡片锁定";
			break;
		case ERR_FILE_NOT_FOUND:
			errMsg = "0x80006A82->文件未找到";
			break;
		case ERR_RECORD_NOT_FOUND:
			errMsg = "0x80006A83->记录未找到";
			break;
		case ERR_NO_SPACE:
			errMsg = "0x80006A84->空间不足";
			break;
		case ERR_PARAM:
			errMsg = "0x80006A86->参数错误";
			break;
		case ERR_FILE_EXISTS:
			errMsg = "0x80006A89->文件已经存在(FID?";
			break;
		case ERR_KEY_FILE_MISSING:
			errMsg = "0x80006A8B->KEY文件没有建立";
			break;
		case ERR_OFFSET_OUT_OF_RANGE_2:
			errMsg = "0x80006B00->偏移超出范围";
			break;
		case ERR_LC_INVALID:
			errMsg = "0x80006C00->LC应该为XX";
			break;
		case ERR_INS_NOT_SUPPORTED:
			errMsg = "0x80006D00->INS不支持或错误";
			break;
		case ERR_CLA_NOT_SUPPORTED:
			errMsg = "0x80006E00->CLA不支持或错误";
			break;
		case ERR_NO_RESPONSE_DATA:
			errMsg = "0x80006F00->无响应数据";
			break;
		case ERR_MAC_INVALID:
			errMsg = "0x80009302->用户超时，MAC无效";
			break;
		case ERR_INSUFFICIENT_FUNDS:
			errMsg = "0x80009401->资金不足";
			break;
		case ERR_KEY_INDEX:
			errMsg = "0x80009403->不支持的密钥索引";
			break;
		case ERR_MAC_TAC:
			errMsg = "0x80009406->所需MAC和TAC不可";
			break;
		// Integer.toHexString prints the bits in lowercase without padding, e.g. 0x80006A88 gives
		// "0x80006a88" and 12 gives "0xc".
		default:
			errMsg = "未知错误：ret=0x" + Integer.toHexString(ret);
			break;
		}

		return errMsg;
	}

}
