/*
 * Creates DAO objects by tag. The singleton constructor loads tag-to-class-name pairs from the
 * asset configs/dao.properties and keeps the context in a static field. getDAO looks up a class
 * name and calls that class's Context constructor. getFactory must run first, or the properties
 * are empty and getDAO returns null.
 */
package com.quaralix.linkshop.db.dao;

import android.content.Context;
import android.util.Log;

import com.quaralix.linkshop.util.AssetsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Properties;

public class DAOFactory {

	private static Properties prop = new Properties();
	// 工厂实例
		private static DAOFactory factory = null;
		private static Context context = null;

		private DAOFactory(Context context) {
			/* 获取资源 */
			try {
				DAOFactory.context = context;
				InputStream in = AssetsUtil.getAssetAsStream(context, "configs/dao.properties");
				prop.load(in);
				in.close();
			
			} catch (IOException e) {
				Log.i("info","load file error");
				e.printStackTrace();
			}
		}

		public static DAOFactory getFactory(Context context) {
			// Only the first context passed in is stored; later calls reuse the existing factory
			// and ignore their argument.
			if (factory == null)
				factory = new DAOFactory(context);
			return factory;
		}

		/*
		 * 从properties 中获取Dao的路径并实例化 静态方法
		 */
		@SuppressWarnings("rawtypes")
		public static Object getDAO(String tag) {

			Object obj = null;
			// 得到对象的路径
			String daoName = prop.getProperty(tag);

			Constructor con = null;
			if (daoName != null) {
				try {
					Class classType = Class.forName(daoName);
					// 实例化构造方法
					con = classType.getConstructor(Context.class);
					obj = con.newInstance(context);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// Null for an unknown tag or for any reflection failure, which is only printed.
			return obj;
		}
}
