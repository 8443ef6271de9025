package com.callenia.meetnote

/** 接口调用异常 */
class ApiException(message: String) : Exception(message)
