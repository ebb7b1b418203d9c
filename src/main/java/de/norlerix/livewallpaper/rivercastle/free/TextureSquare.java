package de.norlerix.livewallpaper.rivercastle.free;

import android.graphics.Color;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TextureSquare {
	private FloatBuffer vertexBuffer; // buffer holding the vertices

	/**
	 * Four vertices in strip order. The 200-unit size is replaced on every draw.
	 */
	private final float vertices[] = {
			0.0f, 0.0f, 0.0f,
			0.0f, 200.0f, 0.0f,
			200.0f, 0.0f, 0.0f,
			200.0f, 200.0f, 0.0f
	};
	
	private FloatBuffer textureBuffer; // buffer holding the texture coordinates
	
	/**
	 * Pairs of (u, v) per vertex. Indexes 1, 4, 5 and 6 are overwritten by loadGLTexture.
	 */
	private final float texture[] = {
		    // Mapping coordinates for the vertices
		    0.0f, 1.0f, 
		    0.0f, 0.0f, 
		    //
		    1.0f, 1.0f, 
		    1.0f, 0.0f,
	};
	
	// our texture pointer
	private final int[] textures = new int[1];

	public TextureSquare() {
		// a float is 4 bytes, therefore we multiply the number if
		// vertices with 4.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
	}
	
	public void loadGLTexture(GL10 gl, Texture tex) {
		// The id is copied now, so the texture must be loaded before this call. Reloading requires
		// calling this again.
		textures[0] = tex.id;
		
		//Adjust texture coords for partial texture:
		final float heightRel = (float)tex.useHeight / (float)tex.height;
		final float widthRel  = (float)tex.useWidth / (float)tex.width;
		
	    texture[1] = heightRel;//...top2
	    texture[5] = heightRel;//...right2
	    //
	    texture[4] = widthRel;//...top1
	    texture[6] = widthRel;//...right1
	    
		//Retrieve GL-pointer for texture
		// a float is 4 bytes, therefore we multiply the number if
		// vertices with 4.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(texture.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		textureBuffer = byteBuf.asFloatBuffer();
		textureBuffer.put(texture);
		textureBuffer.position(0);
	}

	// Draws fully opaque without color shift
	public void draw(GL10 gl, float rotation, float rotateYDeepRel, float x, float y, float displayWidth,
			float displayHeight) {
		// White has every channel at 255, so the texture color is not shifted.
		draw(gl, rotation, rotateYDeepRel, x, y, displayWidth, displayHeight, 255, Color.WHITE);
	}

	/**
	 * adds the deep and x,y coordinates of the upper left corner - RELATIVE TO SCREEN
	 * @param rotation
	 * @param rotateYDeepRel
	 * @param x
	 * @param y
	 * @param displayWidth
	 * @param displayHeight
	 * @param globAlpha
	 * @param addColorRGB - Additional to my own blending GL_SRC_ALPHA, GL_ONE...
	 */
	public void draw(GL10 gl, float rotation, float rotateYDeepRel, float x, float y, float displayWidth,
			float displayHeight, int globAlpha, int addColorRGB) {
		// The corners follow the same strip order as the texture coordinates: bottom-left,
		// top-left, bottom-right, top-right.
		vertices[0] = x;
		vertices[1] = y + displayHeight ;
		vertices[3] = x;
		vertices[4] = y;
		vertices[6] = x + displayWidth;
		vertices[7] = y + displayHeight;
		vertices[9] = x + displayWidth;
		vertices[10] = y ;
		
		//Make changes to vertex buffer effective
		vertexBuffer.position(0);
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
		
		// bind the previously generated texture
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);

		// Point to our buffers
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// Point to our vertex buffer
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

		// Point to our texture buffer
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);

		// rotate and translate the textured square
		gl.glPushMatrix();
		// Replaces the model-view matrix while drawing, so any outer transform is ignored.
		// glPopMatrix restores it afterwards.
		gl.glLoadIdentity();
		if (rotation != 0.0f) {
			// The pivot is horizontally centered. Vertically it sits at rotateYDeepRel times the
			// height, e.g. 0.5 is the center.
			gl.glTranslatef(x+displayWidth/2.0f, y+displayHeight*rotateYDeepRel, 0); // helps spinning of the double text...(ufo)
			gl.glRotatef(rotation, 0f, 0f, 1.0f);
			gl.glTranslatef(-x-displayWidth/2.0f, -y-displayHeight*rotateYDeepRel, 0);
		}
	    //Strong color shift effect
		gl.glColor4f(Color.red(addColorRGB)/255f,
				Color.green(addColorRGB)/255f,
				Color.blue(addColorRGB)/255f, 
				globAlpha/255f); 
	    
		// Four vertices give two triangles in the strip.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		
		gl.glPopMatrix();
	
		// Reset the color
		gl.glColor4f(1f, 1f, 1f, 1f);
		// Disable the client state before leaving
	    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
	}

}
