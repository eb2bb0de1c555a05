package com.bradaren.framework.basic;

/**
 *<pre>
 * 所有的service都要继承本类，才能具备运行逻辑
 * </pre>
 */
public abstract class BaseService
{

}
