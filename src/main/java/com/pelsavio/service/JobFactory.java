/*
 * Creates a job by reflection from an action name: the action's last segment is mapped to a class
 * in this package, and the constructor whose parameter types exactly match the runtime classes of
 * the arguments is called.
 */
package com.pelsavio.service;

import java.lang.reflect.Constructor;

public class JobFactory {
	public static final String TAG = ServiceConfig.makeLogTag(JobFactory.class);
	
	public static NetworkBaseJob createJobContext(String className, Object... objects) {
		NetworkBaseJob job = null;
		String methodName = extractFactoryNameFromAction(className);
		String packageName = JobFactory.class.getPackage().getName();
		Class<?> c = null;
		try {
			// For the tellus update action, this loads
			// com.pelsavio.service.mup.UpdateProtectionStatusRequest.
			c = Class.forName(packageName + "." + methodName);
			Class[] classes = new Class[objects.length];
			for(int i = 0; i < objects.length; i++) {
				// A null argument fails here. Boxed types such as Boolean must match the declared
				// parameters exactly, since getDeclaredConstructor does not accept supertypes.
				classes[i] = objects[i].getClass();
			}
			Constructor constructor = c.getDeclaredConstructor(classes);
			job = (NetworkBaseJob) constructor.newInstance(objects);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return job;
	}
	
	/**
	 * "com.pelsavio.mup.tellus.UpdateProtectionStatusRequest" gives
	 * "mup.UpdateProtectionStatusRequest". An action without a dot is returned whole.
	 */
	public static String extractFactoryNameFromAction(String action) {
		int index = action.lastIndexOf('.');
		String name = action.substring(index + 1);
		if(action.startsWith("com.pelsavio.mup")){
			name = "mup." + name;
		}
		return name;
	}
}
