/*
 * Creates and upgrades the collect.db schema: four tables, each keyed by an autoincrement id,
 * holding history, collected items, templates and local-to-server upload pairs.
 */
package com.brinotia.hypnos.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Schema version 1 of collect.db; raising it runs onUpgrade. Room keeps its own tables in hypnos.db,
 * so the two stores never open each other's file.
 */
class SQLiteHelper(context: Context) : SQLiteOpenHelper(context, "collect.db", null, 1) {

    /**
     * SQLiteOpenHelper calls this when collect.db does not exist yet, and onUpgrade calls it after
     * its drops; the ?. calls do nothing if db is null.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        val sql = "create table if not exists History (id INTEGER primary key AUTOINCREMENT, hid INTEGER, content TEXT, effect TEXT)"
        db?.execSQL(sql)
        val sqlCollect = "create table if not exists collect (id INTEGER primary key AUTOINCREMENT, content TEXT)"
        db?.execSQL(sqlCollect)
        val sqlTemplate = "create table if not exists template (id INTEGER primary key AUTOINCREMENT, content TEXT)"
        db?.execSQL(sqlTemplate)
        // 本地 -> 服务器
        val sqlUpload = "create table if not exists upload (id INTEGER primary key AUTOINCREMENT, local TEXT, server TEXT)"
        db?.execSQL(sqlUpload)
    }

    /**
     * Any version change drops all four tables and recreates them empty, so every stored row is
     * lost rather than migrated.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        val sql = "DROP TABLE IF EXISTS History"
        db?.execSQL(sql)
        val sqlCollect = "DROP TABLE IF EXISTS collect"
        db?.execSQL(sqlCollect)
        val sqlTemplate = "DROP TABLE IF EXISTS template"
        db?.execSQL(sqlTemplate)
        val sqlUpload = "DROP TABLE IF EXISTS upload"
        db?.execSQL(sqlUpload)
        onCreate(db)
    }
}
