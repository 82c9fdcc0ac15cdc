/*
 * Holds configuration data: app-level settings plus a list of per-model entries, each with a body
 * index bit field and an added-index flag. The outer class and the nested ModelEntry only store
 * and return values through getters and setters. The only logic is ModelEntry's bit test and its
 * flag comparison. Both toString methods print every field, and the model list is printed through
 * each entry's own toString.
 */
package com.yolanda.health.qnblesdk.data;

import java.util.List;

/**
 * 内部使用，请勿改动
 */
public class ModelConfig {
	private String appId;// app id
	private int serverType;// 服务器类型
	private String packageNameArray;// 包名

	private int connectOther; // 是否需要连接其他设备
	private String defaultModel; // 默认mode
	private int defaultMethod; // 默认连接方式
	/**
	 * Stored as a long, so it can hold up to 64 flag bits.
	 */
	private long defaultIndexFlag; // 默认指标标志位
	private long updateTimeStamp; // 更新时间戳

	/**
	 * Read and written through getDefaultAddedFlag and setDefaultAddedFlag, which are singular
	 * names for this field.
	 */
	private int defaultAddedFlags; // 默认增加指标标志位

	/**
	 * Stored and returned as the same list reference with no copy. It stays null until setModels
	 * is called.
	 */
	private List<ModelEntry> models; // 所有model

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public int getServerType() {
		return serverType;
	}

	public void setServerType(int serverType) {
		this.serverType = serverType;
	}

	public String getPackageNameArray() {
		return packageNameArray;
	}

	public void setPackageNameArray(String packageNameArray) {
		this.packageNameArray = packageNameArray;
	}

	public int getConnectOther() {
		return connectOther;
	}

	/**
	 * Stores the argument as connectOther unchanged; the int is not limited to 0 or 1 here.
	 */
	public void setConnectOther(int isCanConnected) {
		this.connectOther = isCanConnected;
	}

	public String getDefaultModel() {
		return defaultModel;
	}

	public void setDefaultModel(String defaultModel) {
		this.defaultModel = defaultModel;
	}

	public int getDefaultMethod() {
		return defaultMethod;
	}

	public void setDefaultMethod(int defaultMethod) {
		this.defaultMethod = defaultMethod;
	}

	public long getDefaultIndexFlag() {
		return defaultIndexFlag;
	}

	public void setDefaultIndexFlag(long defaultIndexFlag) {
		this.defaultIndexFlag = defaultIndexFlag;
	}

	public long getUpdateTimeStamp() {
		return updateTimeStamp;
	}

	public void setUpdateTimeStamp(long updateTimeStamp) {
		this.updateTimeStamp = updateTimeStamp;
	}

	public List<ModelEntry> getModels() {
		return models;
	}

	public void setModels(List<ModelEntry> models) {
		this.models = models;
	}

	public int getDefaultAddedFlag() {
		return defaultAddedFlags;
	}

	public void setDefaultAddedFlag(int defaultAddedFlags) {
		this.defaultAddedFlags = defaultAddedFlags;
	}

	@Override
	public String toString() {
		return "FileData{" +
				"appId='" + appId + '\'' +
				", serverType=" + serverType +
				", packageNameArray='" + packageNameArray + '\'' +
				", connectOther=" + connectOther +
				", defaultModel='" + defaultModel + '\'' +
				", defaultMethod=" + defaultMethod +
				", defaultIndexFlag=" + defaultIndexFlag +
				", defaultAddedFlag=" + defaultAddedFlags +
				", updateTimeStamp=" + updateTimeStamp +
				", models=" + models +
				'}';
	}

	/**
	 * model定义
	 */
	public static class ModelEntry {
		private String model; // 对内使用，请勿改动
		private int method;// 对内使用，请勿改动
		private String internalModel;
		private long bodyIndexFlag; // body组成成分标志位
		private int addedIndexFlag; // 增加标志位

		public String getModel() {
			return model;
		}

		public void setModel(String model) {
			this.model = model;
		}

		public int getMethod() {
			return method;
		}

		public void setMethod(int method) {
			this.method = method;
		}

		public String getInternalModel() {
			return internalModel;
		}

		public void setInternalModel(String internalModel) {
			this.internalModel = internalModel;
		}

		public long getBodyIndexFlag() {
			return bodyIndexFlag;
		}

		public void setBodyIndexFlag(long flag) {
			this.bodyIndexFlag = flag;
		}

		// 判断bodyIndexFlag中指定的位是否为1
		public boolean isBodyIndexBitSet(int indexBitNumber) {
			// Shifts the chosen bit down to position 0 and masks it. Example: with bodyIndexFlag
			// 10 (binary 1010), bit 1 gives (10 >> 1) & 1 = 1, so true, and bit 2 gives (10 >> 2)
			// & 1 = 0, so false. A long shift uses only the low 6 bits of the count, so 64 acts
			// like 0.
			int bitState = (int) ((bodyIndexFlag >> indexBitNumber) & 1);
			return 1 == bitState;
		}

		public boolean isAddedIndexFlag() {
			// Only the exact value 1 counts as set; 2 or -1 both read as false.
			return 1 == addedIndexFlag;
		}

		public void setAddedIndexFlag(int flag) {
			this.addedIndexFlag = flag;
		}

		@Override
		public String toString() {
			return "ModelsBean{" +
					"model='" + model + '\'' +
					", method=" + method +
					", internalModel='" + internalModel + '\'' +
					", bodyIndexFlag=" + bodyIndexFlag +
					", addedIndexFlag=" + addedIndexFlag +
					'}';
		}
	}
}
