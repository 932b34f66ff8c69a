package app.transition;

import android.graphics.Path;

/**
 * 根据给定的起始点和结束点提供一条路径的抽象类。
 * <p>
 * 子类需要实现 createPath 方法来提供具体的路径。
 */
public abstract class PathProvider {

    /**
     * 根据起始点和结束点的坐标创建一条路径。
     *
     * @param startX 起始点的 X 坐标。
     * @param startY 起始点的 Y 坐标。
     * @param endX 结束点的 X 坐标。
     * @param endY 结束点的 Y 坐标。
     * @return 返回一个表示路径的 Path 对象。
     */
    public abstract Path createPath(float startX, float startY, float endX, float endY);
}
