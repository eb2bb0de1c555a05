/*
 * Base for Struts actions that can reply as JSON and report their own field values. getData
 * renders jsonData with a shared pretty-printing Gson only once setJsonData or setJson(true) has
 * turned the json flag on. getProcessMessage reflects over the action's class chain up to
 * BaseAction and builds name=value pairs. It skips this class's own fields, names added through
 * addExceptField, and fields marked IgnoreField.
 */
package com.bradaren.framework.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.opensymphony.xwork2.ActionSupport;
import com.bradaren.framework.web.annotation.IgnoreField;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class BaseAction extends ActionSupport {
	private static final long serialVersionUID = 5905923710929172622L;

	public static final String JSON = "json";

	private static final Gson gson = new GsonBuilder().setPrettyPrinting().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

	/**
	 * Names of BaseAction's own fields, collected once. Matching is by name only, so a subclass
	 * field that reuses one of these names is skipped too.
	 */
	private static final Set<String> EXCEPT_FIELDS = new HashSet<String>();
	static {
		Field[] fields = BaseAction.class.getDeclaredFields();
		for (int i = 0; fields != null && i < fields.length; i++) {
			EXCEPT_FIELDS.add(fields[i].getName());
		}
	}

	/**
	 * Any serialization failure is printed and swallowed, so the caller gets "{}" rather than an
	 * exception; null or blank output also becomes "{}".
	 */
	public String getData() {
		String ret = null;
		try {
			if (json && jsonData != null)
				ret = gson.toJson(jsonData);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		if (ret == null || "".equals(ret.trim()))
			ret = "{}";
		return ret;
	}

	protected ServerException serverException = new ServerException();

	protected boolean json;

	protected Object jsonData;

	/**
	 * Starts as the shared static set; addExceptField copies it before the first change, so other
	 * instances keep the shared names unchanged.
	 */
	private Set<String> exceptFields = EXCEPT_FIELDS;

	protected synchronized void addExceptField(String name) {
		if (exceptFields == EXCEPT_FIELDS) {
			exceptFields = new HashSet<String>();
			exceptFields.addAll(EXCEPT_FIELDS);
		}
		exceptFields.add(name);
	}

	public String getProcessMessage() {
		Map<String, Object> kvMap = new HashMap<String, Object>();

		// Walks up from the runtime class, so subclass fields are seen first; because existing
		// keys are kept, a subclass field shadowing a parent's name wins.
		for (Class<?> cls = this.getClass(); cls != null; cls = cls.getSuperclass()) {
			boolean res = doGetAttribute(cls, kvMap);
			if (!res)
				break;

			if (cls.equals(BaseAction.class))
				break;
		}

		// Pairs come out in HashMap order rather than declaration order, joined by single spaces,
		// e.g. "count=3 name=abc".
		StringBuffer sb = new StringBuffer();
		int idx = 0;
		for (Map.Entry<String, Object> entry : kvMap.entrySet()) {
			if (idx > 0)
				sb.append(" ");

			idx++;
			sb.append(entry.getKey() + "=" + entry.getValue());
		}

		return sb.toString();
	}

	private boolean doGetAttribute(Class<?> cls, Map<String, Object> kvMap) {
		if (cls == null || kvMap == null)
			return false;

		Field[] fields = cls.getDeclaredFields();
		for (int i = 0; fields != null && i < fields.length; i++) {
			// A field whose access or read throws is skipped silently, and the remaining fields
			// are still collected.
			try {
				Field f = fields[i];
				String fname = f.getName();
				// jsonData is let through only in JSON mode, so the message then includes the
				// payload as well.
				if (exceptFields.contains(fname) && !("jsonData".equals(fname) && json))
					continue;
				
				if (f.isAnnotationPresent(IgnoreField.class)){
					continue;
				}
				
				f.setAccessible(true);
				Object o = f.get(this);
				if (!kvMap.containsKey(fname)) {
					kvMap.put(fname, o);
				}
			} catch (Exception e) {
			}
		}
		// Returns false only for null arguments, which would end the hierarchy walk early.
		return true;
	}

	/**
	 * Also switches JSON mode on, which both getData and the field message depend on.
	 */
	public void setJsonData(Object obj) {
		setJson(true);
		jsonData = obj;
	}

	public ServerException getServerException() {
		return serverException;
	}

	public void setServerException(ServerException serverException) {
		this.serverException = serverException;
	}

	public boolean isJson() {
		return json;
	}

	public void setJson(boolean json) {
		this.json = json;
	}

}
