package msh.zr.web.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Getter;

import msh.lib.base.ContextAdapter;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;
import msh.zr.core.ZrEnvContext;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The library context of the web admin, filled as the milter fills its own: the environment of the install
 * directory (settings directory with the licence, diagnostic logs directory) and the store's JSON mapper.
 */
@Service
public class ContextService {

    @Getter
    private final IContext context = new ContextAdapter();

    public ContextService(@Value("${msh.zr.install.dir}") String installDir, ObjectMapper objectMapper) {
        context.put(IEnvContext.class, new ZrEnvContext(installDir));
        context.put(ObjectMapper.class, objectMapper);
    }

}
