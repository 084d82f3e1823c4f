package com.cybevik.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.cybevik.model.BaseModel;
import com.cybevik.model.Contact;
import com.cybevik.model.ContactBase;
import com.cybevik.model.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ContactDao extends DatabaseManager {
	private static final String TAG = ContactDao.class.getSimpleName();

	public static final String[] SCHEMA = {
			"CREATE TABLE IF NOT EXISTS contact ( "
			+ "id INTEGER PRIMARY KEY, "
			+ "name TEXT, "//姓名
			+ "namePY TEXT, "//姓名拼音
			+ "gender TINYINT(1), "//性别
			+ "age TEXT, "//年龄
			+ "location TEXT, "//地区
			+ "year TEXT, "//年份
			+ "school TEXT, "//学校
			+ "schoolId INTEGER," //学校ID
			 + "type INTEGER, " //类型
			+ "emotionalState TINYINT(1), "//情感状态 
			+ "department TEXT, "//院系
			+ "avatar TEXT, "//头像
			+ "pictures TEXT,"//图片
			+ "emName TEXT,"//聊天账号名
			+"emEnabled INTEGER, "//是否可用
			+ "reserve1 TEXT, "//预留字段
			+ "reserve2 TEXT," //预留字段
			+"unreadCount INTEGER, "//小红点数量
			+"lastContent TEXT, "//最后发送内容
			+"lastTime INTEGER, "//最后的消息时间
			+"lastActive INTEGER, "//修改时的时间
			+ "lastStatus INTEGER," //最后一条消息的状态
			+ "birthday TEXT," //生日
			+"about TEXT,"//关于我
			+"hobby TEXT)",//爱好


			"CREATE INDEX IF NOT EXISTS  contactIdIndex ON contact ( id )",
	};

	public static List<Contact> getAllContacts(){

		List<Contact> contacts = new ArrayList<>();
		boolean isAdminExist = false;

		SQLiteDatabase db = DatabaseManager.currentHelper().getReadableDatabase();

		Cursor cursor = db.query("contact", new String[] {"id","name","namePY","avatar","emName","emEnabled"}, null, null, null, null, "namePY  COLLATE NOCASE", null);
		try{
			while (cursor.moveToNext()){
				Contact contact=new Contact();

				contact.setId(cursor.getInt(cursor.getColumnIndex("id")));
				contact.name = cursor.getString(cursor.getColumnIndex("name"));
				contact.namePY=cursor.getString(cursor.getColumnIndex("namePY"));
				contact.avatar=cursor.getString(cursor.getColumnIndex("avatar"));
				contact.emName=cursor.getString(cursor.getColumnIndex("emName"));
				contact.emEnabled=cursor.getInt(cursor.getColumnIndex("emEnabled"));

				// 遇到 admin 之后不再加入后面的联系人
				if (!isAdminExist) {
					isAdminExist = "admin".equals(contact.emName);
					contacts.add(contact);
				}
			}
		} catch(CursorIndexOutOfBoundsException e){

		}finally{
			cursor.close();
		}

		return contacts;
	}

	/**
	 * 删除联系人
	 */
	public static void delete(int uid){
		SQLiteDatabase db = DatabaseManager.currentHelper().getWritableDatabase();

		try{
			db.delete("contact", "id=" + uid, null);
		} catch (SQLException e){
			Log.e(TAG, e.toString());
		}

	}

	/**
	 * 通过名字搜索联系人
	 */
	public List<Contact> searchContacts(String uname){
		List<Contact> contacts = new ArrayList<Contact>();
		boolean isAdminExist = false;

		SQLiteDatabase db = DatabaseManager.currentHelper().getReadableDatabase();

		Cursor cursor = db.query("contact", new String[] {"id","name","namePY","avatar","emName","emEnabled"}, "name like ?", new String[]{"%"+uname+"%"}, null, null, null, null);
		while(cursor.moveToNext()){
			Contact contact=new Contact();

			contact.setId(cursor.getInt(cursor.getColumnIndex("id")));
			contact.name = cursor.getString(cursor.getColumnIndex("name"));
			contact.namePY=cursor.getString(cursor.getColumnIndex("namePY"));
			contact.avatar=cursor.getString(cursor.getColumnIndex("avatar"));
			contact.emName=cursor.getString(cursor.getColumnIndex("emName"));
			contact.emEnabled=cursor.getInt(cursor.getColumnIndex("emEnabled"));

			if (!isAdminExist) {
				isAdminExist = "admin".equals(contact.emName);
				contacts.add(contact);
			}
		}
		cursor.close();
		return contacts;
	}

	/**
	 * 更新未读数量
	 */
	public void updateUnreadCount(int uid, int unreadCount){
		ContentValues values = new ContentValues();
		values.put("unreadCount",unreadCount);
		DatabaseManager.currentHelper().getWritableDatabase().update("contact", values, "id=" + uid, null);
	}

	/**
	 * 更新某个字段
	 */
	public void updateField(int uid, String field, String value){
		ContentValues values = new ContentValues();
		values.put(field,value);
		DatabaseManager.currentHelper().getWritableDatabase().update("contact", values, "id=" + uid, null);
		Contact contact=findById(uid);
		save(contact);
	}

	public boolean exists (int uid){
		SQLiteDatabase db = DatabaseManager.currentHelper().getReadableDatabase();

		Cursor cursor = db.rawQuery("select count(id) from contact where id = " + uid, null);

		//游標移到第一條
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();

		if(count > 0)
			return true;
		return false;
	}
	// 更新图片
	public boolean updatePictures(int uid, ContactBase.Picture[] pictures) {
		SQLiteDatabase db = DatabaseManager.currentHelper().getWritableDatabase();

		ContentValues valuesContact = new ContentValues();
		if (pictures != null && pictures.length > 0) {
			valuesContact.put("pictures", BaseModel.gson().toJson(pictures));
		}
		int result=db.update("contact", valuesContact, "id=?", new String[]{String.valueOf(uid)});
		if (result <=0) {
			return false;
		}
		return true;
	}

	public boolean save(Contact contact){
		SQLiteDatabase db = DatabaseManager.currentHelper().getWritableDatabase();

		return save(contact,db);
	}
	/**
	 * 保存联系人的基本数据
	 */
	public boolean save(Contact contact, SQLiteDatabase db){
		ContentValues valuesContact = new ContentValues();

		valuesContact.put("id", contact.getId());
		valuesContact.put("name",contact.name);
		valuesContact.put("namePY",contact.namePY);
		valuesContact.put("age", contact.age);
		valuesContact.put("gender", contact.gender);
		valuesContact.put("location", contact.location);
		valuesContact.put("year", contact.year);
		valuesContact.put("school", contact.school);
		valuesContact.put("schoolId",contact.schoolId);
		valuesContact.put("type", contact.type);
		valuesContact.put("department", contact.department);
		valuesContact.put("emotionalState", contact.emotionalState);
		valuesContact.put("avatar", contact.avatar);
		valuesContact.put("emName", contact.emName);
		valuesContact.put("emEnabled",contact.emEnabled);
		valuesContact.put("unreadCount",contact.unreadCount);
		valuesContact.put("lastContent",contact.lastContent);
		valuesContact.put("lastTime",contact.lastTime);
		valuesContact.put("lastStatus",contact.lastStatus);
		valuesContact.put("lastActive",(int)(System.currentTimeMillis() / 1000));
		valuesContact.put("birthday",contact.birthday);
		valuesContact.put("about",contact.about);
		valuesContact.put("hobby",contact.hobby);

		if (contact.pictures != null && contact.pictures.size() > 0) {
			valuesContact.put("pictures", BaseModel.gson().toJson(contact.pictures));
		}


		try{
			db.replaceOrThrow("contact", null, valuesContact);
			return true;
		}catch (SQLException e){
			Log.e(TAG, e.toString());
		}
		return false;
	}

	/**
	 * 	根据 emName 取出联系人和对话信息
	 */
	public Contact findByEmName(String emName) {

		SQLiteDatabase db = DatabaseManager.currentHelper().getReadableDatabase();

		Cursor cursor = db.query("contact", new String[]{"id", "name", "namePY","age", "gender", "location", "year", "school","schoolId", "department", "emotionalState", "avatar", "pictures", "emName","emEnabled","lastContent","lastTime","unreadCount","type"}, "emName=?", new String[]{emName}, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				Contact contact = new Contact();

				contact.setId(cursor.getInt(cursor.getColumnIndex("id")));
				contact.name = cursor.getString(cursor.getColumnIndex("name"));
				contact.namePY = cursor.getString(cursor.getColumnIndex("namePY"));
				contact.age = cursor.getString(cursor.getColumnIndex("age"));
				contact.gender = cursor.getInt(cursor.getColumnIndex("gender"));
				contact.location = cursor.getString(cursor.getColumnIndex("location"));
				contact.school = cursor.getString(cursor.getColumnIndex("school"));
				contact.schoolId = cursor.getInt(cursor.getColumnIndex("schoolId"));
				contact.emotionalState = cursor.getInt(cursor.getColumnIndex("emotionalState"));
				contact.year = cursor.getString(cursor.getColumnIndex("year"));
				contact.department = cursor.getString(cursor.getColumnIndex("department"));
				contact.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
				contact.emName = cursor.getString(cursor.getColumnIndex("emName"));
				contact.emEnabled=cursor.getInt(cursor.getColumnIndex("emEnabled"));
				contact.type = cursor.getInt(cursor.getColumnIndex("type"));
				contact.unreadCount=cursor.getInt(cursor.getColumnIndex("unreadCount"));
				contact.lastContent=cursor.getString(cursor.getColumnIndex("lastContent"));
				contact.lastTime=cursor.getInt(cursor.getColumnIndex("lastTime"));

				String pictures = cursor.getString(cursor.getColumnIndex("pictures"));
				if (!TextUtils.isEmpty(pictures)) {
					try {
						contact.pictures = BaseModel.gson().fromJson(pictures, new com.google.gson.reflect.TypeToken<List<ContactBase.Picture>>() {
						}.getType());
					} catch (Exception e) {
					}
				}

				return contact;
			}
		}finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * 返回联系人列表加对话信息
	 */
	public List<Contact> getRecentContacts() {
		SQLiteDatabase db = DatabaseManager.currentHelper().getReadableDatabase();

		Cursor cursor = db.query("contact", new String[] {"id","name", "avatar", "emEnabled","unreadCount","lastContent","lastTime","lastActive","lastStatus","emName","type"}, null, null, null, null, "lastTime desc", null);

		List<Contact> contacts = Collections.synchronizedList(new LinkedList<Contact>());

		while (cursor.moveToNext()) {
			Contact contact = new Contact();;
			contact.name = cursor.getString(cursor.getColumnIndex("name"));
			contact.id = cursor.getInt(cursor.getColumnIndex("id"));
			contact.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
			contact.emEnabled = cursor.getInt(cursor.getColumnIndex("emEnabled"));
			contact.unreadCount = cursor.getInt(cursor.getColumnIndex("unreadCount"));
			contact.lastContent = cursor.getString(cursor.getColumnIndex("lastContent"));
			contact.lastTime = cursor.getInt(cursor.getColumnIndex("lastTime"));
			contact.lastActive = cursor.getInt(cursor.getColumnIndex("lastActive"));
			contact.lastStatus = cursor.getInt(cursor.getColumnIndex("lastStatus"));
			contact.emName = cursor.getString(cursor.getColumnIndex("emName"));
			contact.type = cursor.getInt(cursor.getColumnIndex("type"));
			if(contact.lastStatus == Message.MessageStatus.SENDING.ordinal())
				contact.lastStatus = 0;

			contacts.add(contact);
		}

		cursor.close();
		return contacts;
	}

	public List<Contact> getContactPage(int page){

		List<Contact> contacts = new ArrayList<Contact>();
		boolean isAdminExist = false;
		SQLiteDatabase db = DatabaseManager.currentHelper().getReadableDatabase();

		// 每页 10 条, 跳过前面 page 页
		Cursor cursor = db.rawQuery("select*from contact Order By namePY  COLLATE NOCASE Limit "+String.valueOf(page * 10)+" , "+String.valueOf(10),null);

		while(cursor.moveToNext()){
			Contact contact=new Contact();
			contact.setId(cursor.getInt(cursor.getColumnIndex("id")));
			contact.name = cursor.getString(cursor.getColumnIndex("name"));
			contact.namePY=cursor.getString(cursor.getColumnIndex("namePY"));
			contact.avatar=cursor.getString(cursor.getColumnIndex("avatar"));
			contact.emName=cursor.getString(cursor.getColumnIndex("emName"));
			contact.emEnabled=cursor.getInt(cursor.getColumnIndex("emEnabled"));

			if (!isAdminExist) {
				isAdminExist = "admin".equals(contact.emName);
				contacts.add(contact);
			}
		}
		cursor.close();
		return contacts;
	}

	public Contact findById(int id) {

		SQLiteDatabase db = DatabaseManager.currentHelper().getReadableDatabase();

		Cursor cursor = db.query("contact", new String[]{"id", "name", "namePY","age", "gender", "location", "year", "school", "schoolId","department", "emotionalState", "avatar", "pictures", "emName","emEnabled","type","birthday","about","hobby","unreadCount","lastContent","lastTime","lastStatus"}, "id=" + id, null, null, null, null, "1");

		try {
			while (cursor.moveToNext()) {
				Contact contact = new Contact();

				contact.setId(cursor.getInt(cursor.getColumnIndex("id")));
				contact.name = cursor.getString(cursor.getColumnIndex("name"));
				contact.namePY = cursor.getString(cursor.getColumnIndex("namePY"));
				contact.age = cursor.getString(cursor.getColumnIndex("age"));
				contact.gender = cursor.getInt(cursor.getColumnIndex("gender"));
				contact.location = cursor.getString(cursor.getColumnIndex("location"));
				contact.school = cursor.getString(cursor.getColumnIndex("school"));
				contact.schoolId = cursor.getInt(cursor.getColumnIndex("schoolId"));
				contact.emotionalState = cursor.getInt(cursor.getColumnIndex("emotionalState"));
				contact.year = cursor.getString(cursor.getColumnIndex("year"));
				contact.department = cursor.getString(cursor.getColumnIndex("department"));
				contact.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
				contact.emName = cursor.getString(cursor.getColumnIndex("emName"));
				contact.emEnabled=cursor.getInt(cursor.getColumnIndex("emEnabled"));
				contact.type = cursor.getInt(cursor.getColumnIndex("type"));
				contact.birthday= cursor.getString(cursor.getColumnIndex("birthday"));
				contact.about=cursor.getString(cursor.getColumnIndex("about"));
				contact.hobby=cursor.getString(cursor.getColumnIndex("hobby"));
				contact.unreadCount=cursor.getInt(cursor.getColumnIndex("unreadCount"));
				contact.lastContent=cursor.getString(cursor.getColumnIndex("lastContent"));
				contact.lastTime=cursor.getInt(cursor.getColumnIndex("lastTime"));
				contact.lastStatus=cursor.getInt(cursor.getColumnIndex("lastStatus"));


				String pictures = cursor.getString(cursor.getColumnIndex("pictures"));
				if (!TextUtils.isEmpty(pictures)) {
					try {
						contact.pictures = BaseModel.gson().fromJson(pictures, new com.google.gson.reflect.TypeToken<List<ContactBase.Picture>>() {
						}.getType());
					} catch (Exception e) {
					}
				}
				cursor.close();
				return contact;
			}
		}finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * 未读+1
	 */
	public void incrementUnreadCount(int uid) {
		SQLiteDatabase db = DatabaseManager.currentHelper().getWritableDatabase();

		try {
			db.execSQL("UPDATE contact SET unreadCount = unreadCount + 1 WHERE id = " + uid);
		}catch (SQLException e){
			Log.e(TAG, String.valueOf(e.getMessage()), e);
		}
	}
}
