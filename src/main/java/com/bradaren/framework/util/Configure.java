/*
 * Process-wide store of configuration values grouped by namespace, where each namespace is the
 * name of one properties file in a configuration directory. The single instance loads everything
 * in its constructor. getConfName reads the optional system.conf to choose the directory name.
 * init then looks for that directory under the working directory and, failing that, on the
 * classpath, either as a plain directory or inside a jar. The typed getters all go through
 * getValue and fall back to a default when a namespace, key or number is missing or unparsable;
 * add can insert values at runtime.
 */
package com.bradaren.framework.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/*
 * 配置文件管理
 * */

public class Configure {

	/**
	 * Created eagerly when the class loads, so configuration is read once on first use of
	 * Configure. Loading reports through System.out and System.err, while L reads its own logger
	 * name from this instance.
	 */
	private static Configure instance = new Configure();

	private Map<String, Properties> confDict = new HashMap<String, Properties>();

	public static Configure getInstance() {
		return instance;
	}
	
	/**
	 * Creates the namespace on first use; a repeated key overwrites the earlier value.
	 */
	public void add(String namespace, String key, String value) {
		Properties p = confDict.get(namespace);
		if (p == null) {
			p = new Properties();
			confDict.put(namespace, p);
		}
		p.setProperty(key, value);
	}

	/**
	 * 构造配置文件
	 * */
	private Configure() {
		init();
	}

	private void init() {
		try {
			Map<String, Properties> confMap = null;
			String conf = getConfName();
			String projectDir = System.getProperty("user.dir");
			if (projectDir != null && !"".equals(projectDir.trim())) {
				File file = new File(projectDir, conf);
				// A matching directory in the working directory wins. Even an empty one yields a
				// non-null map, and the classpath is then not searched.
				if (file.exists() && file.isDirectory()) {
					confMap = getFromDirctory(file.getAbsolutePath());
				}
			}
			if (confMap == null) {
				ClassLoader cl = getClass().getClassLoader();
				URL url = cl.getResource(conf);
				if (url == null) {
					System.err.printf("open conf [%s] error", conf);
					System.err.println();
					return;
				}
				String protocol = url.getProtocol();
				// For a resource inside a jar, url.getPath() looks like
				// file:/app/x.jar!/conf.test. The part after the last ! becomes the entry prefix
				// conf.test/, and the part between file: and ! becomes the jar path /app/x.jar.
				if ("jar".equals(protocol)) {
					// 需要特殊处理
					String fileName = url.getPath();
					// 获得"file:" index
					int start = fileName.indexOf("file:");
					if (start >= 0) {
						start = start + "file:".length();
						int end = fileName.lastIndexOf("!");
						if (end >= 0 && end < fileName.length() - 1) {
							// 获得子目录 ，eg. conf/ !后面
							String dirName = fileName.substring(end + 1);
							if (!dirName.endsWith("/")) {
								dirName = dirName + "/";
							}
							if (dirName.startsWith("/")) {
								dirName = dirName.substring(1);
							}
							// URI.getPath decodes escapes such as %20 in the jar path, so JarFile
							// can open it.
							fileName = new URI(fileName.substring(start, end)).getPath();
							confMap = getFromJarDirctory(fileName, dirName);
						}
					}
				} else {
					String dirPath = url.toURI().getPath();
					confMap = getFromDirctory(dirPath);
				}
			}
			// 加载配置文件
			if (confMap != null) {
				confDict.putAll(confMap);
				for (Map.Entry<String, Properties> entry : confDict.entrySet()) {
					System.out.printf("LOAD CONF: dir[%s] %s=>%s", conf,
							entry.getKey(), entry.getValue());
					System.out.println();
				}
			}
		} catch (Exception e) {
			// A failure here is only printed; the instance still exists, and lookups in namespaces
			// that were not merged return their defaults.
			e.printStackTrace();
		}
	}

	/**
	 * Returns "conf", or "conf.<mod>" when system.conf sets a non-blank mod; for example, mod=test
	 * gives "conf.test". system.conf is looked for in the working directory first, then on the
	 * classpath, with the same jar-path parsing as init.
	 */
	private String getConfName() throws Exception {
		String systemFileName = "system.conf";
		Properties ps = null;
		String projectDir = System.getProperty("user.dir");
		if (projectDir != null && !"".equals(projectDir.trim())) {
			File file = new File(projectDir, systemFileName);
			if (file.exists() && file.isFile()) {
				ps = getFromFile(file.getAbsolutePath());
			}
		}
		if (ps == null) {
			ClassLoader cl = getClass().getClassLoader();
			URL url = cl.getResource(systemFileName);
			if (url != null) {
				String protocol = url.getProtocol();
				if ("jar".equals(protocol)) {
					// 需要特殊处理
					String fileName = url.getPath();
					// 获得"file:" index
					int start = fileName.indexOf("file:");
					if (start >= 0) {
						start = start + "file:".length();
						int end = fileName.lastIndexOf("!");
						if (end >= 0 && end < fileName.length() - 1) {
							// 获得jar内的文件名 ，!后面
							String confFileName = fileName.substring(end + 1);
							if (confFileName.startsWith("/")) {
								confFileName = confFileName.substring(1);
							}
							fileName = new URI(fileName.substring(start, end)).getPath();
							ps = getFromJarFile(fileName, confFileName);
						}
					}
				} else {
					ps = getFromFile(url.toURI().getPath());
				}
			}
		}
		String ret = "conf";
		if (ps != null) {
			String mod = ps.getProperty("mod");
			if (mod != null && !"".equals(mod.trim())) {
				ret = ret + "." + mod;
			}
		}
		return ret;
	}

	/**
	 * Loads each name listed in dirPath as a properties file keyed by its file name, so
	 * db.properties becomes namespace "db.properties". A path that is not a directory lists null
	 * and yields an empty map.
	 */
	private Map<String, Properties> getFromDirctory(String dirPath)
			throws Exception {
		Map<String, Properties> ret = new HashMap<String, Properties>();
		File confDir = new File(dirPath);
		String[] fs = confDir.list();
		for (int i = 0; fs != null && i < fs.length; i++) {
			String name = fs[i];
			Properties ps = getFromFile(confDir.getAbsolutePath(), name);
			ret.put(name, ps);
		}
		return ret;
	}

	/**
	 * Reads one file with Properties.load, then re-decodes its values as UTF-8; the stream is
	 * closed even when loading fails.
	 */
	private Properties getFromFile(String filePath) throws Exception {
		InputStream is = null;
		try {
			File fl = new File(filePath);
			is = new FileInputStream(fl);
			Properties ps = new Properties();
			ps.load(is);
			convertCharset(ps);
			return ps;
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Same as the single-path form, with the file resolved against dirPath.
	 */
	private Properties getFromFile(String dirPath, String fileName)
			throws Exception {
		InputStream is = null;
		try {
			File fl = new File(dirPath, fileName);
			is = new FileInputStream(fl);
			Properties ps = new Properties();
			ps.load(is);
			convertCharset(ps);
			return ps;
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Reads one entry from a jar; the entry stream and then the jar are closed in finally blocks.
	 */
	private Properties getFromJarFile(String jarName, String fileName)
			throws Exception {
		JarFile file = null;
		try {
			file = new JarFile(jarName);
			InputStream is = null;
			try {
				is = file.getInputStream(file.getJarEntry(fileName));
				Properties ps = new Properties();
				ps.load(is);
				convertCharset(ps);
				return ps;
			} finally {
				if (is != null) {
					is.close();
				}
			}
		} finally {
			if (file != null) {
				file.close();
			}
		}
	}

	private Map<String, Properties> getFromJarDirctory(String jarName,
			String dirName) throws Exception {
		Map<String, Properties> ret = new HashMap<String, Properties>();
		JarFile file = null;
		try {
			file = new JarFile(jarName);
			Enumeration<JarEntry> entrys = file.entries();
			while (entrys.hasMoreElements()) {
				JarEntry jar = entrys.nextElement();
				// Prefix match: with dirName conf/, the entry conf/a.properties gives namespace
				// a.properties. The directory entry conf/ itself leaves an empty name and is
				// skipped.
				if (jar.getName().indexOf(dirName) == 0) {
					InputStream is = null;
					String name = jar.getName().substring(dirName.length());
					if (name == null || "".equals(name)) {
						continue;
					}
					try {
						is = file.getInputStream(jar);
						Properties ps = new Properties();
						ps.load(is);
						convertCharset(ps);
						ret.put(name, ps);
					} finally {
						if (is != null) {
							is.close();
						}
					}
				}
			}
		} finally {
			if (file != null) {
				file.close();
			}
		}
		return ret;
	}

	/**
	 * Properties.load(InputStream) reads bytes as ISO-8859-1, so turning each value back into
	 * ISO-8859-1 bytes and decoding them as UTF-8 recovers UTF-8 text. Values are also trimmed;
	 * keys stay as loaded.
	 */
	private void convertCharset(Properties ps) throws Exception {
		Set<String> keys = ps.stringPropertyNames();
		for (String k : keys) {
			String v = ps.getProperty(k);
			if (v != null) {
				v = new String(v.getBytes("ISO-8859-1"), "utf-8");
				if (v != null) {
					v = v.trim();
				}
				ps.setProperty(k, v);
			}
		}
	}

	/**
	 * Empties every namespace and nothing reloads them, so later lookups return defaults unless
	 * add is used.
	 */
	public void destroy() {
		confDict.clear();
	}

	/*
	 * 获取配置，找不到返回null
	 * */
	public String getValue(String namespace, String key) {
		return getValue(namespace, key, null);
	}

	/*
	 * 获取配置，找不到换成默认值
	 * */
	public String getValue(String namespace, String key, String defaultValue) {
		// A missing namespace and a missing key both yield defaultValue.
		String ret = defaultValue;
		Properties p = confDict.get(namespace);
		if (p != null) {
			ret = p.getProperty(key, defaultValue);
		}
		return ret;
	}

	public int getIntValue(String namespace, String key) {
		return getIntValue(namespace, key, 0);
	}

	public int getIntValue(String namespace, String key, int defaultValue) {
		int ret = defaultValue;
		// The default goes in as text, so a missing key parses back to it: default 5 gives "5",
		// then 5. An unparsable value such as "abc" logs a warning through L and returns the
		// default.
		String value = getValue(namespace, key, defaultValue + "");
		try {
			ret = Integer.parseInt(value);
		} catch (Exception e) {
			ret = defaultValue;
			L.log.warn(String.format("parse (%s:%s) in %s to int error", key,
					value, namespace), e);
		}
		return ret;
	}

	public long getLongValue(String namespace, String key) {
		return getLongValue(namespace, key, 0);
	}

	public long getLongValue(String namespace, String key, long defaultValue) {
		long ret = defaultValue;
		// Same fallback scheme as getIntValue, using Long.parseLong.
		String value = getValue(namespace, key, defaultValue + "");
		try {
			ret = Long.parseLong(value);
		} catch (Exception e) {
			ret = defaultValue;
			L.log.warn(String.format("parse (%s:%s) in %s to int error", key,
					value, namespace), e);
		}
		return ret;
	}

	public boolean getBooleanValue(String namespace, String key) {
		return getBooleanValue(namespace, key, false);
	}

	public boolean getBooleanValue(String namespace, String key,
			boolean defaultValue) {
		boolean ret = defaultValue;
		// Only "true", ignoring case, parses as true, so a stored "yes" gives false even when
		// defaultValue is true.
		String value = getValue(namespace, key, defaultValue + "");
		try {
			ret = Boolean.parseBoolean(value);
		} catch (Exception e) {
			ret = defaultValue;
			L.log.warn(String.format("parse (%s:%s) in %s to boolean error",
					key, value, namespace), e);
		}
		return ret;
	}

	public double getDoubleValue(String namespace, String key) {
		return getDoubleValue(namespace, key, 0);
	}

	public double getDoubleValue(String namespace, String key,
			double defaultValue) {
		double ret = defaultValue;
		// From the two-argument form the default 0 becomes "0.0", which parses back to 0.
		String value = getValue(namespace, key, defaultValue + "");
		try {
			ret = Double.parseDouble(value);
		} catch (Exception e) {
			ret = defaultValue;
			L.log.warn(String.format("parse (%s:%s) in %s to double error",
					key, value, namespace), e);
		}
		return ret;
	}

	public static void main(String[] args) {
		// Calling getInstance is enough to trigger loading and print what was found.
		Configure.getInstance().getValue("ns", "key");
	}

}
