/*
 * Response carrying a code, a message and a list of template items.
 */
package com.brinotia.hypnos.entity

class Template(val code: Int = 0, val message: String = "", val dms: List<TemplateItem>): Response()
