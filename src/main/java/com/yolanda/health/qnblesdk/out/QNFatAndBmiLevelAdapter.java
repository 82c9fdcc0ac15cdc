package com.yolanda.health.qnblesdk.out;

import com.dravanex.scale.adapter.FatAndBmiLevelAdapter;

/**
 * 脂肪与BMI等级配置
 */
public abstract class QNFatAndBmiLevelAdapter extends FatAndBmiLevelAdapter {
}
