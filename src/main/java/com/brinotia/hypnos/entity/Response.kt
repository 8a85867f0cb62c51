/*
 * Base holder for a load status, LOADING by default, plus optional error text.
 */
package com.brinotia.hypnos.entity

open class Response(var status: Status = Status.LOADING, var error: String? = null)
