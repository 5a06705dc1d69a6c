package com.valraro.viewer.utils;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.session.data.redis.config.ConfigureRedisAction;

/**
 * With NO_OP, Spring Session does not enable keyspace notifications, so the server must already
 * provide them.
 */
@Configuration
public class RedisConfigureAction {
	
	// Leave the Redis server configuration untouched on startup
	@Bean
	public ConfigureRedisAction configureRedisAction() { return ConfigureRedisAction.NO_OP;}

}
