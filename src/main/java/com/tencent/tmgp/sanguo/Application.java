/*
 * Adds no members; all behavior is inherited from com.zenravio.sankuo.Application.
 */
package com.tencent.tmgp.sanguo;

public class Application extends com.zenravio.sankuo.Application{

}
