/*
 * Calls a method by reflection on a generated class or table class, found by namespace, entity
 * type and entity name. A static factory checks that the namespace is a known solution or plugin.
 * obtainMethodInvoker then creates an inner MethodInvoker, which reads the outer namespace, type
 * and name. append* calls build parallel lists of parameter types and values in call order. invoke
 * looks up the GOT entity and builds the class name from the entity's layers. It then loads the
 * class through that layer's loader, finds the method by exact parameter types, and gets a
 * receiver from the static util() or newInstance(). Finally it calls the method and turns record
 * results into maps.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.Util;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import org.springframework.util.ReflectionUtils;

/**
 * 即时泛化调用器，按命名空间、实体类型和实体名称反射调用应用类或表的方法
 * 带有@Util注解的方法通过 util 实例调用，其余通过 newInstance 实例调用
 */
@Deprecated
public final class GenericInvoke {

    /**
     * 命名空间ID
     */
    private String namespaceId;

    /**
     * 实体类型
     */
    private EntityType entityType;

    /**
     * 实体名称
     */
    private String entityName;

    /**
     * 私有构造，通过静态工厂方法创建
     *
     * @param namespaceId 命名空间ID
     * @param entityType  实体类型
     * @param entityName  实体名称
     */
    private GenericInvoke(String namespaceId, EntityType entityType, String entityName) {

        // The namespace must be either a solution name or a plugin name. The entity name is not
        // checked here; that happens only when invoke runs.
        this.namespaceId = namespaceId;
        this.entityType = entityType;
        this.entityName = entityName;

        // 验证方案或插件是否存在
        if (!ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists(namespaceId)
            && !ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
            .solutionPluginExists(namespaceId)) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("应用或插件%s未找到", namespaceId));
        }
    }

    /**
     * 获取类调用者
     *
     * @param namespaceId 命名空间ID
     * @param classesName 类名称
     * @return 类调用者
     */
    public static GenericInvoke getClassesInvoker(String namespaceId, String classesName) {
        // The entity type is fixed by the chosen factory, and invoke later uses it to choose
        // between the "classes" and "tables" package segment.
        return new GenericInvoke(namespaceId, EntityType.Class, classesName);
    }

    /**
     * 获取表调用者
     *
     * @param namespaceId 命名空间ID
     * @param tableName   表名称
     * @return 表调用者
     */
    public static GenericInvoke getTableInvoker(String namespaceId, String tableName) {
        return new GenericInvoke(namespaceId, EntityType.Table, tableName);
    }

    /**
     * 方法调用器
     */
    public class MethodInvoker {

        /**
         * 方法名
         */
        private String methodName;

        /**
         * 参数类型列表
         */
        private List<Class<?>> parameterTypes;

        /**
         * 参数值列表
         */
        private List<Object> parameterValues;

        /**
         * 构造方法
         */
        MethodInvoker(String methodName) {

            // The two lists run in parallel: entry i of parameterTypes pairs with entry i of
            // parameterValues. They grow only through appendParameter(Class, Object) and are never
            // cleared, so repeated invoke calls reuse every parameter appended so far.
            this.methodName = methodName;
            this.parameterTypes = new ArrayList<>();
            this.parameterValues = new ArrayList<>();
        }

        /**
         * 输入类参数
         *
         * @param value 参数值
         * @return 方法调用器自身
         */
        public MethodInvoker appendClassParameter(Class<?> value) {
            // Passing a Class object skips the name resolution that appendParameter performs for
            // string values.
            return appendParameter(Class.class, value);
        }

        /**
         * 输入类参数
         *
         * @param className 参数值，类名称
         * @return 方法调用器自身
         */
        public MethodInvoker appendClassParameter(String className) {
            // The name is resolved to a Class at append time, so an unknown class fails here
            // rather than at invoke.
            return appendParameter(Class.class, className);
        }

        /**
         * 输入文本值参数
         *
         * @param value 参数值
         * @return 方法调用器自身
         */
        public MethodInvoker appendStringParameter(String value) {
            return appendParameter(String.class, value);
        }

        /**
         * 输入布尔类型参数
         *
         * @param value 参数值
         * @return 方法调用器自身
         */
        public MethodInvoker appendBooleanParameter(boolean value) {
            // The recorded type is boolean.class, so the lookup matches a method that declares
            // boolean, not Boolean. The same split applies to the long and int variants.
            return appendParameter(boolean.class, value);
        }

        /**
         * 输入布尔类型参数
         *
         * @param value 参数值
         * @return 方法调用器自身
         */
        public MethodInvoker appendBooleanParameter(Boolean value) {
            return appendParameter(Boolean.class, value);
        }

        /**
         * 输入长整型参数
         *
         * @param value 参数值
         * @return 方法调用器自身
         */
        public MethodInvoker appendLongParameter(long value) {
            return appendParameter(long.class, value);
        }

        /**
         * 输入长整型参数
         *
         * @param value 参数值
         * @return 方法调用器自身
         */
        public MethodInvoker appendLongParameter(Long value) {
            return appendParameter(Long.class, value);
        }

        /**
         * 输入整型参数
         *
         * @param value 参数值
         * @return 方法调用器自身
         */
        public MethodInvoker appendIntParameter(int value) {
            return appendParameter(int.class, value);
        }

        /**
         * 输入整型参数
         *
         * @param value 参数值
         * @return 方法调用器自身
         */
        public MethodInvoker appendIntParameter(Integer value) {
            return appendParameter(Integer.class, value);
        }

        /**
         * 输入参数
         *
         * @param type  参数类型（名称）
         * @param value 参数值
         * @return 方法调用器自身
         */
        public MethodInvoker appendParameter(String type, Object value) {
            Objects.requireNonNull(type, "方法参数类型不允许为空");

            Class<?> aClass = null;
            // Primitive types are matched only by their exact lowercase names. Other types accept
            // either the full or the simple name, for example "Long" or "java.lang.Long". "Date"
            // and "Time" mean the java.sql types. Any other name throws, so callers cannot use
            // arbitrary types through this overload.
            if ("long".equals(type)) {
                aClass = long.class;
            } else if ("int".equals(type)) {
                aClass = int.class;
            } else if ("boolean".equals(type)) {
                aClass = boolean.class;
            } else if (Long.class.getName().equals(type) || Long.class.getSimpleName().equals(type)) {
                aClass = Long.class;
            } else if (Integer.class.getName().equals(type) || Integer.class.getSimpleName().equals(type)) {
                aClass = Integer.class;
            } else if (Boolean.class.getName().equals(type) || Boolean.class.getSimpleName().equals(type)) {
                aClass = Boolean.class;
            } else if (Date.class.getName().equals(type) || Date.class.getSimpleName().equals(type)) {
                aClass = Date.class;
            } else if (Time.class.getName().equals(type) || Time.class.getSimpleName().equals(type)) {
                aClass = Time.class;
            } else if (String.class.getName().equals(type) || String.class.getSimpleName().equals(type)) {
                aClass = String.class;
            } else if (Class.class.getName().equals(type) || Class.class.getSimpleName().equals(type)) {
                aClass = Class.class;
            } else {
                throw new ERPException(String.format("GenericInvoke调用方法参数类型不支持：%s", type));
            }

            return appendParameter(aClass, value);
        }

        /**
         * 指定类型增加参数
         *
         * @param parameterType  参数类型
         * @param parameterValue 参数值
         * @return 方法调用器自身
         */
        public MethodInvoker appendParameter(Class<?> parameterType, Object parameterValue) {
            Objects.requireNonNull(parameterType, "方法参数类型不允许为空");

            // Only a Class-typed parameter with a String value is resolved. Any other value is
            // stored as given, with no check that it fits the declared type.
            if (parameterType == Class.class && parameterValue instanceof String) {

                String valueText = (String) parameterValue;
                try {
                    // A leading dot means ".TYPE.class.name": the text between the first two dots
                    // goes to LayerClassType.valueOf, and the rest is the class name. For example,
                    // ".T.x.y.Z" gives "T" and "x.y.Z". A missing second dot makes substring
                    // throw, and an unknown TYPE makes valueOf throw IllegalArgumentException;
                    // neither is caught by the ClassNotFoundException handler.
                    if (valueText.startsWith(".")) {
                        LayerClassType layerClassType =
                            LayerClassType.valueOf(valueText.substring(1, valueText.indexOf(".", 1)));
                        String className = valueText.substring(valueText.indexOf(".", 1) + 1);
                        parameterValue = ObjectContainer.getInstance(LayerClassLocator.class)
                            .getLayerClass(layerClassType, className);
                    } else {
                        // A name without a leading dot is loaded through the current layer's class
                        // loader.
                        parameterValue = ClassUtils.loadClass(valueText);
                    }
                } catch (ClassNotFoundException e) {
                    throw new ERPException(String.format("调用%s应用%s方法参数类型%s不存在", namespaceId, methodName, parameterValue));
                }
            }

            parameterTypes.add(parameterType);
            parameterValues.add(parameterValue);
            return this;
        }

        /**
         * 执行调用方法
         */
        public Object invoke() {

            // 验证实体是否存在
            GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class)
                .getEntityByName(entityType, namespaceId + "." + entityName);
            // Entities are looked up by the qualified name "namespace.entityName" within the
            // entity type, so a wrong namespace and a wrong name both end here.
            if (entity == null) {
                throw new ERPException(ERPExceptionType.ERROR,
                    String.format("GOT实体【%s  %s】未找到", entityType, namespaceId + "." + entityName));
            }

            String entityClassName = null;
            if (entityType == EntityType.Class) {
                // The class name is built from the namespace, the layer that last modified the
                // entity and the entity name. For example, namespace "sales", modified layer "app"
                // and entity "Order" give "sales.layers.app.classes.Order".
                if ("plg".equals(entity.getCreatedLayer())
                    && "ext".equals(entity.getModifiedLayer())) {
                    // 如果类由插件创建，并且被扩展修改，则查找方案名称
                    SolutionPluginDefinition solutionPluginDefinition =
                        ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
                            .getSolutionPlugin(namespaceId);
                    // A plugin-created entity that was later modified by an extension lives under
                    // the owning solution's package. The plugin definition is therefore used to
                    // swap in the solution name for the namespace.
                    entityClassName = String.format("%s.layers.%s.classes.%s", solutionPluginDefinition.getSolutionName(),
                        entity.getModifiedLayer(), entityName);
                } else {
                    entityClassName = String.format("%s.layers.%s.classes.%s", namespaceId,
                        entity.getModifiedLayer(), entityName);
                }
            } else if (entityType == EntityType.Table) {
                if ("plg".equals(entity.getCreatedLayer())
                    && "ext".equals(entity.getModifiedLayer())) {
                    // 如果表由插件创建，并且被扩展修改，则查找方案名称
                    SolutionPluginDefinition solutionPluginDefinition =
                        ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
                            .getSolutionPlugin(namespaceId);
                    entityClassName = String.format("%s.layers.%s.tables.%s", solutionPluginDefinition.getSolutionName(),
                        entity.getModifiedLayer(), entityName);
                } else {
                    // Tables follow the same rule as classes, but with the "tables" package
                    // segment.
                    entityClassName = String.format("%s.layers.%s.tables.%s", namespaceId,
                        entity.getModifiedLayer(), entityName);
                }
            } else {
                // Only Class and Table are supported. Other types fail here, after the entity has
                // already been found.
                throw new ERPException(ERPExceptionType.ERROR, String.format("%s类型节点暂不支持泛化调用", entityType));
            }

            // 获取应用实体类加载器
            LayerClassLoader classLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
                .getLayerClassLoader(entity.getModifiedLayer());
            // The loader belongs to the entity's modified layer, the same layer that appears in
            // the class name, so the two always agree.
            try {
                Class<?> entityClass = classLoader.loadClass(entityClassName);

                // 获取方法
                Method method = null;
                try {
                    // Spring's findMethod compares parameter types exactly and also searches
                    // superclasses. A value appended as Integer therefore does not find a method
                    // declared with int. When nothing matches, findMethod returns null, so
                    // setAccessible throws NullPointerException, and the catch below reports that
                    // as a missing method.
                    if (parameterTypes != null && !parameterTypes.isEmpty()) {
                        method = ReflectionUtils
                            .findMethod(entityClass, methodName,
                                parameterTypes.toArray(new Class<?>[parameterTypes.size()]));
                    } else {
                        method = ReflectionUtils.findMethod(entityClass, methodName);
                    }
                    method.setAccessible(true);
                } catch (Exception e) {
                    throw new ERPException(ERPExceptionType.ERROR,
                        String.format("构造应用实体【%s %s %s】不存在【%s】方法", namespaceId, entityType, entityName,
                            methodName), e);
                }

                Object methodObject = null;
                // 根据是否具有@Util注解，决定调用 util 还是 newInstance 方法获取实例
                try {
                    // The method's @Util annotation decides the receiver: the static no-argument
                    // util() or the static no-argument newInstance(). Either one must be public on
                    // the entity class, because getMethod only finds public methods.
                    if (method.isAnnotationPresent(Util.class)) {
                        Method utilMethod = entityClass.getMethod("util", (Class<?>[])null);
                        methodObject = utilMethod.invoke(null);
                    } else {
                        Method newInstanceMethod = entityClass.getMethod("newInstance", (Class<?>[])null);
                        methodObject = newInstanceMethod.invoke(null);
                    }
                } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException e) {
                    throw new ERPException(ERPExceptionType.ERROR,
                        String.format("构造应用【%s %s %s】实例异常", namespaceId, entityType, entityName), e);
                }

                // 根据参数类型列表和方法名调用对应方法得到返回对象
                Object[] arguments = buildArguments(method, parameterValues);

                Object value = method.invoke(methodObject, arguments);
                // Record results become maps before they are returned, so callers receive plain
                // maps rather than record instances.
                value = convertResult(value);

                return value;

            } catch (ClassNotFoundException e) {
                throw new ERPException(ERPExceptionType.ERROR,
                    String.format("应用【%s %s %s】实体类不存在", namespaceId, entityType, entityName), e);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
                | SecurityException e) {
                // 可能为ERPException
                if (e.getCause() != null && e.getCause() instanceof ERPException) {
                    // For InvocationTargetException, getCause is the exception thrown inside the
                    // invoked method. An ERPException raised there therefore reaches the caller
                    // unchanged; everything else is wrapped with the method name and the appended
                    // types.
                    throw (ERPException)e.getCause();
                }
                throw new ERPException(ERPExceptionType.ERROR, String
                    .format("应用【%s %s %s】方法【%s %s】调用异常", namespaceId, entityType, entityName, methodName, parameterTypes),
                    e);
            }
        }

        /**
         * 构造调用方法参数实例
         *
         * @param method          方法
         * @param parameterValues 参数值列表
         * @return 方法参数实例列表
         */
        private Object[] buildArguments(Method method, List<Object> parameterValues) {

            // 取得方法声明的参数类型
            Class<?>[] parameterTypes = method.getParameterTypes();
            // When neither side has parameters, null is returned, which Method.invoke accepts for
            // a method with no arguments.
            if ((parameterTypes == null || parameterTypes.length == 0)
                && (parameterValues == null || parameterValues.size() == 0)) {
                return null;
            }

            Object[] arguments = new Object[parameterValues.size()];

            // 校验参数类型和值数量是否一致
            if ((parameterTypes == null && parameterValues != null && parameterValues.size() > 0)
                || (parameterValues == null && parameterTypes != null && parameterTypes.length > 0)
                || (parameterTypes != null && parameterValues != null
                && parameterTypes.length != parameterValues.size())) {
                // getParameterTypes always returns an array, so in practice this check compares
                // counts. For example, a method declaring two parameters with three appended
                // values throws here.
                throw new ERPException(ERPExceptionType.ERROR,
                    String.format("应用【%s %s %s】调用方法【%s】参数数量错误", namespaceId, entityType, entityName,
                        method.getName()));
            }

            // Values are passed in position order without conversion. A value that does not fit
            // its declared type fails inside Method.invoke as IllegalArgumentException, which
            // invoke wraps.
            for (int i = 0; i < parameterTypes.length; i++) {
                Class<?> parameterType = parameterTypes[i];
                Object value = parameterValues.get(i);
                if (DravedorRecord.class.isAssignableFrom(parameterType) && value instanceof Map<?, ?>) {
                }
                arguments[i] = value;
            }

            return arguments;
        }

        /**
         * 对结果进行格式转换，如果是单一记录实例则转换成Map；如果是记录列表实例则执行列表中每一项的Map转换
         *
         * @param value 原始对象
         * @return 转换后的对象
         */
        private Object convertResult(Object value) {

            // 将单一记录实例转换为Map
            Object result = value;
            if (value instanceof DravedorRecord<?>) {
                // A single record is replaced by the map that castToMap returns.
                result = ((DravedorRecord<?>)value).castToMap();
            }
            // 如果是列表，遍历处理其中的每一项
            else if (value instanceof List<?>) {
                // Records in the list are replaced in place through ListIterator.set, and the same
                // list object is returned. The list must support set, and elements that are not
                // records are left as they are.
                ListIterator<?> itemIterator = ((List<?>)value).listIterator();
                while (itemIterator.hasNext()) {
                    Object object = itemIterator.next();
                    if (object instanceof DravedorRecord<?>) {
                        @SuppressWarnings("unchecked") Map<String, Object> map =
                            ((DravedorRecord<?>)object).castToMap();
                        @SuppressWarnings("unchecked") ListIterator<Map<String, Object>> mapIterator =
                            (ListIterator<Map<String, Object>>)itemIterator;
                        mapIterator.set(map);
                    }
                }
            }

            return result;
        }
    }

    /**
     * 获取方法调用器
     *
     * @param methodName 方法名
     * @return 方法调用器
     */
    public MethodInvoker obtainMethodInvoker(String methodName) {
        // Each call creates a fresh invoker with empty parameter lists, tied to this instance's
        // namespace, entity type and entity name.
        return new MethodInvoker(methodName);
    }
}
