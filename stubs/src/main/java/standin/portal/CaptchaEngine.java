/*
 * Serves a PNG of five random digits, kept in the HTTP session, and checks the captchaText request
 * parameter against them, removing them once they match.
 */
package standin.portal;

import com.liferay.portal.kernel.captcha.Captcha;
import com.liferay.portal.kernel.captcha.CaptchaTextException;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.SecureRandom;

import javax.imageio.ImageIO;
import javax.portlet.PortletRequest;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for the portal's captcha engine: the image shows random digits kept in the HTTP
 * session (drawn as segments, so no font is needed); a check compares the captchaText parameter
 * with them and spends them when they match.
 */
public class CaptchaEngine implements Captcha {

	private static final SecureRandom RANDOM = new SecureRandom();
	// Segments a..g of each digit, as bits 0..6.
	private static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

	@Override
	public void check(HttpServletRequest request) throws CaptchaTextException {
		check(request.getSession(), ParamUtil.getString(request, "captchaText"));
	}

	@Override
	public void check(PortletRequest request) throws CaptchaTextException {
		check(PortalUtil.getHttpServletRequest(request).getSession(), ParamUtil.getString(request, "captchaText"));
	}

	private void check(HttpSession session, String captchaText) throws CaptchaTextException {
		Object text = session.getAttribute(WebKeys.CAPTCHA_TEXT);
		if (text == null || !text.equals(captchaText.trim())) {
			throw new CaptchaTextException();
		}
		session.removeAttribute(WebKeys.CAPTCHA_TEXT);
	}

	@Override
	public String getTaglibPath() {
		return null;
	}

	@Override
	public boolean isEnabled(HttpServletRequest request) {
		// This always returns true, whereas the portal's simple captcha decides from its
		// configured challenge limits.
		return true;
	}

	@Override
	public boolean isEnabled(PortletRequest request) {
		return true;
	}

	@Override
	public void serveImage(HttpServletRequest request, HttpServletResponse response) throws IOException {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			text.append(RANDOM.nextInt(10));
		}
		request.getSession().setAttribute(WebKeys.CAPTCHA_TEXT, text.toString());
		BufferedImage image = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 150, 50);
		g.setColor(Color.LIGHT_GRAY);
		for (int i = 0; i < 12; i++) {
			g.drawLine(RANDOM.nextInt(150), RANDOM.nextInt(50), RANDOM.nextInt(150), RANDOM.nextInt(50));
		}
		g.setColor(Color.DARK_GRAY);
		g.setStroke(new BasicStroke(3));
		for (int i = 0; i < text.length(); i++) {
			int x = 12 + i * 27, y = 8 + RANDOM.nextInt(6), w = 16, h = 15, bits = DIGITS[text.charAt(i) - '0'];
			int[][] segments = {{x, y, x + w, y}, {x + w, y, x + w, y + h}, {x + w, y + h, x + w, y + 2 * h},
				{x, y + 2 * h, x + w, y + 2 * h}, {x, y + h, x, y + 2 * h}, {x, y, x, y + h}, {x, y + h, x + w, y + h}};
			for (int s = 0; s < 7; s++) {
				if ((bits & (1 << s)) != 0) {
					g.drawLine(segments[s][0], segments[s][1], segments[s][2], segments[s][3]);
				}
			}
		}
		g.dispose();
		response.setContentType("image/png");
		response.setHeader("Cache-Control", "no-store");
		// The image writers are looked up once; the platform's own suffice, and the portal API jar
		// names readers that it does not hold.
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		thread.setContextClassLoader(ClassLoader.getPlatformClassLoader());
		try {
			ImageIO.write(image, "png", response.getOutputStream());
		} finally {
			thread.setContextClassLoader(loader);
		}
	}

	@Override
	public void serveImage(ResourceRequest request, ResourceResponse response) throws IOException {
		serveImage(PortalUtil.getHttpServletRequest(request), PortalUtil.getHttpServletResponse(response));
	}
}
