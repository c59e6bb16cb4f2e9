package com.cmic.cmccssolibrary.util;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 * 将jar包加入应用自身的类加载器
 */
public class ClassLoaderPatcher {

    /**
     * Appends the dex elements of jarPath (optimized into cacheDir, native libraries looked up
     * there) to the pathList of the loader that loaded this class, so its classes are found
     * through that loader. Throws NoSuchFieldException when that loader is not a dex loader.
     */
    public static void install(String jarPath, String cacheDir) throws NoSuchFieldException, IllegalAccessException {
        ClassLoader loader = ClassLoaderPatcher.class.getClassLoader();
        if (!(loader instanceof BaseDexClassLoader)) {
            throw new NoSuchFieldException("pathList of " + loader);
        }
        // Its parent is the app loader's parent, so this loader exists only to build dex elements
        // for the jar.
        DexClassLoader jarLoader = new DexClassLoader(jarPath, cacheDir, cacheDir, loader.getParent());
        // pathList and dexElements are private platform fields. A platform that names them
        // differently makes this throw NoSuchFieldException.
        Field pathListField = BaseDexClassLoader.class.getDeclaredField("pathList");
        pathListField.setAccessible(true);
        Object pathList = pathListField.get(loader);
        Field elementsField = pathList.getClass().getDeclaredField("dexElements");
        elementsField.setAccessible(true);
        Object[] own = (Object[]) elementsField.get(pathList);
        Object[] added = (Object[]) elementsField.get(pathListField.get(jarLoader));
        // The array keeps the field's element type, because an Object[] would not fit the field.
        // Own elements come first, so app classes win over same-named classes in the jar.
        Object[] all = (Object[]) Array.newInstance(own.getClass().getComponentType(), own.length + added.length);
        System.arraycopy(own, 0, all, 0, own.length);
        System.arraycopy(added, 0, all, own.length, added.length);
        // Calling install twice appends the jar's elements a second time.
        elementsField.set(pathList, all);
    }
}
