/*
 * Extends the push library's JCommonService unchanged, inheriting all its behaviour.
 */
package com.almevan.app;

import cn.jpush.android.service.JCommonService;

public class PushCoreService extends JCommonService { }
