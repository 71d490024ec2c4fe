package name.belvaza.libraries.license.ui;

import java.util.HashMap;
import java.util.Map;

import name.belvaza.libraries.license.LicenseService;

/**
 * 授权服务使用的UI服务，按名称注册并创建。
 */
public abstract class UiService {

    /**
     * 创建UI服务的工厂。
     */
    public interface Factory {

        /**
         * 创建一个新的UI服务。
         * 
         * @return 新的UI服务。
         */
        UiService createService();
    }

    private static final Map<String, Factory> factories = new HashMap<String, Factory>();

    /**
     * 以指定名称注册UI服务工厂，替换同名的已有工厂。
     * 
     * @param name
     *            UI服务的名称。
     * @param factory
     *            UI服务工厂。
     */
    public static synchronized void registerFactory(String name, Factory factory) {
        factories.put(name, factory);
    }

    /**
     * 创建以指定名称注册的UI服务。
     * 
     * @param name
     *            UI服务的名称。
     * @return 新的UI服务。
     * @throws IllegalArgumentException
     *             没有以该名称注册的UI服务。
     */
    public static synchronized UiService getInstance(String name) {
        Factory factory = factories.get(name);
        if (factory == null) {
            throw new IllegalArgumentException(String.format("No UI service is registered as \"%s\"", name));
        }
        return factory.createService();
    }

    /**
     * 让用户为指定产品注册产品密钥，直到注册结束后返回。
     * 
     * @param licenseService
     *            用于执行注册的授权服务。
     * @param productId
     *            产品标识。
     * @return true表示已成功注册；false表示用户已取消。
     */
    public abstract boolean showRegistration(LicenseService licenseService, String productId);

    /**
     * 提示用户必须有授权才能使用本程序。
     * 
     * @return true表示用户选择重试注册。
     */
    public abstract boolean showLicenseRequiredWarning();

    /**
     * 向用户显示错误。
     * 
     * @param ex
     *            要显示的错误。
     */
    public abstract void showError(Throwable ex);
}
