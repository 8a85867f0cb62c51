/*
 * Pairs a collect row's id with the TemplateItem parsed from its content.
 */
package com.brinotia.hypnos.entity

class Collect(var id: Int, var content: TemplateItem)
