/*
 * Pairs a display name with a transition value, both fixed at construction.
 */
package com.brinotia.hypnos.entity

class TransitionInfo(val name: String, val transition: String)
