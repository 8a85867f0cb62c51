/*
 * Three load states held by Response.status: loading, success or error.
 */
package com.brinotia.hypnos.entity

enum class Status {
    LOADING,
    SUCCESS,
    ERROR
}
