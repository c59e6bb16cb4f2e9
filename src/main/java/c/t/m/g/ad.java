package c.t.m.g;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * the local config cache.
 * config cache data structure is in json format.
 * <p>
 *     <pre>
 *          "data":{
 *              "service1":{
 *                  "0-ios-formal-iPhone8,2-13": "21",
 *                  "1-android-formal-huawei-20" : "20"
 *              },
 *              "service2":{
 *                  "android-formal": "1",
 *                  "android-formal-beta": "2"
 *              }
 *          },
 *          "version": "..."
 *      <pre/>
 *
 * <p>
 *
 */
public final class ad {

    /**
     * Whole cached config; null means nothing is cached, and every reader then returns an empty
     * string.
     */
    private JSONObject config;

    /**
     * 获取配置信息
     *
     * @param service 服务名称
     * @param appVer 应用版本号
     * @param pfSign 平台标识
     * @param appSign 包标识
     * @param model 手机型号
     * @param system 系统版本
     * @return the config hit this request (only one)
     */
    public synchronized String a(String service, int appVer, String pfSign, String appSign, String model, String system) {
        if (config == null) return "";
        if (TextUtils.isEmpty(service)) return "";
        JSONObject data = config.optJSONObject("data");
        if (data == null) return "";
        JSONObject node = data.optJSONObject(service);
        if (node == null) return "";
        List<Rule> validRules = new ArrayList<>();
        for (Iterator<String> it = node.keys(); it.hasNext(); ) {
            String key = it.next();
            if (TextUtils.isEmpty(key)) continue;
            // A deviceid key wins at once, whatever rules were seen before it or would come after.
            if (key.equals("deviceid")) return node.optString("deviceid"); // 存在 deviceid 键时直接返回其值
            Rule rule = new Rule(key, appVer, pfSign, appSign, model, system);
            // A rule is kept only if each field is "all" or equals the request's value.
            if (rule.valid) validRules.add(rule);
        }
        if (validRules.size() == 0) return "";
        if (validRules.size() == 1) return node.optString(validRules.get(0).key);
        // 所有的规则都要与当前选中的规则进行对比
        Rule rule = validRules.get(0);
        // Ties go to the later rule: higher starts true and stays true when all five flags are
        // equal, so among equal rules the last one in key order wins.
        for (int i = 1; i < validRules.size(); i++) {
            Rule another = validRules.get(i);
            boolean higher = true;
            // 如果当前选中的规则没有经过有效性检查, 则一定使用另一个
            if (rule.valid)
                if (another.versionMatched != rule.versionMatched) higher = another.versionMatched;
                else if (another.platformMatched != rule.platformMatched) higher = another.platformMatched;
                else if (another.channelMatched != rule.channelMatched) higher = another.channelMatched;
                else if (another.modelMatched != rule.modelMatched) higher = another.modelMatched;
                else if (another.systemMatched != rule.systemMatched) higher = another.systemMatched;
            if (higher) rule = another;
        }
        return node.optString(rule.key);
    }

    /**
     * 转为json
     * @return the certain json-type string presentation of this cache
     */
    public synchronized String a() {
        if (config == null) return "";
        return config.toString();
    }

    /**
     * 增量合并, 仅用于把最新的配置合并进来
     * @param json 配置信息内容
     */
    public synchronized void a(String json) {
        if (TextUtils.isEmpty(json)) return;
        try {
            // A parse failure is swallowed below and leaves the cache unchanged.
            JSONObject newest = new JSONObject(json);
            if (config == null) {
                // The first load is taken as is, even when it has no data or version.
                config = newest;
                return;
            }
            JSONObject newData = newest.optJSONObject("data");
            String newVer = newest.optString("version");
            // Later updates need both data and a non-empty version; otherwise they are ignored.
            if (newData == null || TextUtils.isEmpty(newVer)) return;
            JSONObject existData = config.optJSONObject("data");
            if (existData == null) {
                config.putOpt("data", newData);
            } else {
                for (Iterator<String> it = newData.keys(); it.hasNext(); ) {
                    String service = it.next();
                    if (TextUtils.isEmpty(service)) continue;
                    JSONObject node = newData.optJSONObject(service);
                    // Merging replaces a whole service node; services absent from the update keep
                    // their old rules.
                    if (node != null) existData.putOpt(service, node);
                }
            }
            config.putOpt("version", newVer);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 清理掉缓存在本地的所有配置信息
     */
    public synchronized void b() {
        config = null;
    }

    /**
     * 得到最新的配置信息的版本号
     * @return 配置信息的版本号
     */
    public synchronized String c() {
        return config == null ? "" : config.optString("version");
    }

    /**
     * tag rule parsed from a config key and matched against the request fields
     */
    final class Rule {

        /**
         * raw rule key
         */
        public String key;

        private String[] fields;

        /**
         * false when some field is neither 'all' nor equal to the request's value
         */
        public boolean valid = true;

        /**
         * whether the version field equals the request's version
         */
        public boolean versionMatched = false;

        /**
         * whether the platform field equals the request's platform
         */
        public boolean platformMatched = false;

        /**
         * whether the channel field equals the request's channel
         */
        public boolean channelMatched = false;

        /**
         * whether the phone model field equals the request's phone model
         */
        public boolean modelMatched = false;

        /**
         * whether the os-version field equals the request's os version
         */
        public boolean systemMatched = false;

        /**
         * parse rule from raw key.
         * rule will tag on each field whether the request contain or not.
         * missing trailing fields count as 'all'.
         * <p>
         *     rule example : 2-android-formal-huawei-8.1
         * <p>
         * <p>
         *     1. 2 : app version info
         *     2. android : platform for os
         *     3. formal : app channel
         *     4. huawei : phone model
         *     5. 8.1 : os version
         * <p>
         * @param key raw rule for request description
         */
        public Rule(String key, int appVer, String pfSign, String appSign, String model, String system) {
            this.key = key;
            String[] parts = key.split("-");
            if (parts.length < 5) {
                // Keys with fewer than five fields are padded with "all". For example, "3-ios"
                // matches any channel, model and OS.
                fields = new String[]{
                        "all", "all", "all", "all", "all"
                };
                for (int n = 0; n < parts.length; n++) {
                    fields[n] = parts[n];
                }
            } else fields = parts;
            versionMatched = matches(0, String.valueOf(appVer));
            platformMatched = matches(1, pfSign);
            channelMatched = matches(2, appSign);
            modelMatched = matches(3, model);
            systemMatched = matches(4, system);
            // The split fields are only needed while the flags are computed.
            fields = null;
        }

        private boolean matches(int index, String target) {
            // Guards against an index beyond the fields; after padding there are always at least
            // five, so this returns false only if it is called with a larger index.
            if (fields.length >= index + 1) {
                boolean contains = fields[index].equals(target);
                if (!contains && !fields[index].equals("all"))
                    valid = false;
                return contains;
            }
            return false;
        }
    }
}
