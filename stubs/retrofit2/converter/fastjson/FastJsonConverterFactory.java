// Stand-in for retrofit2.converter.fastjson (the fastjson Retrofit converter package), not served: only the
// members the app calls, backed by fastjson 1.2.83's own Retrofit2ConverterFactory.
package retrofit2.converter.fastjson;

import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;

public class FastJsonConverterFactory extends Retrofit2ConverterFactory {
    public FastJsonConverterFactory() {
        super();
    }

    @Override
    public FastJsonConverterFactory setParserConfig(ParserConfig config) {
        super.setParserConfig(config);
        return this;
    }

    @Override
    public FastJsonConverterFactory setParserFeatures(Feature[] features) {
        super.setParserFeatures(features);
        return this;
    }

    public FastJsonConverterFactory setFeatureValues(int featureValues) {
        super.setParserFeatureValues(featureValues);
        return this;
    }

    public FastJsonConverterFactory setFeatures(Feature... features) {
        super.setParserFeatures(features);
        return this;
    }
}
