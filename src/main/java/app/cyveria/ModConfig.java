package app.cyveria;

/**
 * 模组配置：开关取自同名 JVM 系统属性，每次调用现读。
 */
public final class ModConfig {

    private ModConfig() {
    }

    /** SKY 镜面计算开关，默认开；游戏启动参数加 {@code -DSKYMirrorCalculationMode=false} 即关。 */
    public static boolean SKYMirrorCalculationMode() {
        return Boolean.parseBoolean(System.getProperty("SKYMirrorCalculationMode", "true"));
    }
}
