/*
 * Supplies the new-scene generation with its own loader, which looks up templates under a resource
 * path derived from HelloSceneGenerator; all other behaviour comes unchanged from
 * NewSceneGenerator.
 */
package com.belraria.webos.tools.internal.generator.templates.helloscene;

import com.belraria.webos.tools.internal.generator.templates.newscene.NewSceneGenerator;

import java.io.InputStream;

public class HelloSceneGenerator extends NewSceneGenerator {
	
	private static class Loader extends AbstractLoader {
		
		private String resourcePath;
		
		public Loader() {
			resourcePath = getResourcePath(getClass().getEnclosingClass());			
		}
	
		@Override
		public InputStream getResourceAsStream(String source) {
			String path = resourcePath + '/' + source;
			return getClass().getResourceAsStream(path);
		}		
		
	}
	
	private Loader loader = new Loader();
	
	@Override
	protected AbstractLoader getLoader() {
		return loader;
	}

}
