// 替身：代替 Minecraft 的世界 Level；本工程只把它当参数传递。
package net.minecraft.world.level;

public class Level {
}
