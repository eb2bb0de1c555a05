/*
 * Lifecycle Main drives: init, then start, then stop and destroy from close(); handleStop is
 * invoked from termination signal handlers.
 */
package com.bradaren.framework.server;

public interface Runner {
    public void init() throws Exception; // 初始化工作
    public void start() throws Exception; // 启动服务
    public void stop() throws Exception; // 停止服务
    public void handleStop(); // 处理来自系统的stop信号
    public void destroy(); // 善后工作(资源回收等)
}
