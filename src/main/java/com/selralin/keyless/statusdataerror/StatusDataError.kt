package com.selralin.keyless.statusdataerror

import com.selralin.keyless.Error

/**
 * One operation that the vehicle did not carry out: its code and the nonzero value it answered.
 */
class StatusDataErrorItem(val code: Int, val value: Int)

/**
 * Lists only refused operations; KeylessClient never builds one with an empty list.
 */
class StatusDataError(val errorList: List<StatusDataErrorItem>) : Error()
