package name.belvaza.libraries.license.ui.swing;

/**
 * 定义试用授权处理器。
 * <p>
 * 如果要使用UI服务的试用授权功能，JVM系统属性“hxlicense.evaluationHandler”必须设置为实现本接口的类的完整名称。
 */
public interface IEvaluationHandler {

    /**
     * 运行试用授权处理器。
     * 
     * @param registrationWindow
     *            当前注册窗体实例，窗体可能已经显示，可直接调用相关方法继续进行后续处理。
     * @throws Exception
     *             在处理过程中需要通知用户的异常。
     */
    void run(RegistrationWindow registrationWindow) throws Exception;
}
