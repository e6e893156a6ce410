/*
 * Checks the run-time and run-count thresholds of a software metering rule, depending on its
 * operator, after the default validation passes. With AND, all four limits are required. With OR,
 * the input must give either all four limits, only the run-time pair or only the run-count pair. A
 * null or zero value counts as not given, and every pair that is given must satisfy min >= 0 and
 * min < max. An operator that is neither AND nor OR gets no threshold checks.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

public class SoftwareMeteringEntityValidator extends DefaultEntityValidator {

    public SoftwareMeteringEntityValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // If the default validation fails, the threshold checks are skipped and false is returned.
        if (!super.validate(diff, currentBean, apiRequest)) {
            return false;
        }
        try
        {    
          // The operator is compared without regard to case, and a missing operator gives an empty
          // value that matches neither branch.
          String operator=currentBean.optString("operator");
          if("AND".equalsIgnoreCase(operator))
          {
            if (currentBean.isNull("min_run_time") || currentBean.isNull("max_run_time") || currentBean.isNull("min_run_count") || currentBean.isNull("max_run_count") || currentBean.getLong("min_run_time")==0 || currentBean.getLong("max_run_time")==0 || currentBean.getLong("min_run_count")==0 || currentBean.getLong("max_run_count")==0)
            {
                throw new SDPAPIException("swmetering.exception.runcount.runtime.empty.and",4012);
            }
            Long minRunTime = currentBean.getLong("min_run_time");
            Long maxRunTime = currentBean.getLong("max_run_time");
            Long minRunCount = currentBean.getLong("min_run_count");
            Long maxRunCount = currentBean.getLong("max_run_count");
            // Each minimum must be strictly below its maximum: for example, min_run_time 10 with
            // max_run_time 10 fails, while 10 with 11 passes.
            if( minRunTime < 0  || minRunTime >= maxRunTime || minRunCount < 0  || minRunCount >= maxRunCount)
            {
                    throw new SDPAPIException("swmetering.exception.provide.proper.rc.rt",4001);
            }      
          }
          else
          {	
              if("OR".equalsIgnoreCase(operator))
              {
                 // This branch runs when all four limits are given, and both pairs are
                 // range-checked.
                 if (!currentBean.isNull("min_run_time") && !currentBean.isNull("max_run_time") && !currentBean.isNull("min_run_count") && !currentBean.isNull("max_run_count") && currentBean.getLong("min_run_time")!=0 && currentBean.getLong("max_run_time")!=0 && currentBean.getLong("min_run_count")!=0 && currentBean.getLong("max_run_count")!=0) 
                 {
                    Long minRunTime = currentBean.getLong("min_run_time");
                    Long maxRunTime = currentBean.getLong("max_run_time");                   
                    Long minRunCount = currentBean.getLong("min_run_count");
                    Long maxRunCount = currentBean.getLong("max_run_count");
                    if( minRunTime < 0  || minRunTime >= maxRunTime || minRunCount < 0  || minRunCount >= maxRunCount) 
                    {
                            throw new SDPAPIException("swmetering.exception.provide.proper.rc.rt",4001);
                    }
                }
                 else if (!currentBean.isNull("min_run_time") && !currentBean.isNull("max_run_time") && currentBean.getLong("min_run_time")!=0 && currentBean.getLong("max_run_time")!=0 && (currentBean.isNull("min_run_count") || currentBean.getLong("min_run_count")==0) && (currentBean.isNull("max_run_count")||currentBean.getLong("max_run_count")==0))
                 {
                    Long minRunTime = currentBean.getLong("min_run_time");
                    Long maxRunTime = currentBean.getLong("max_run_time");
                    if( minRunTime < 0  || minRunTime >= maxRunTime )
                    {
                            throw new SDPAPIException("swmetering.exception.provide.proper.rc.rt",4001);
                    }
                }   

                 else
                 {
                    // Any other mix must be exactly the run-count pair. For example, only
                    // min_run_time=5 reaches this point and fails, because a run-time value is set
                    // while the run-count pair is missing.
                    if (currentBean.isNull("min_run_count") || currentBean.isNull("max_run_count") || currentBean.getLong("min_run_count")==0 || currentBean.getLong("max_run_count")==0 || (!currentBean.isNull("min_run_time") && currentBean.getLong("min_run_time")!=0) || (!currentBean.isNull("max_run_time") && currentBean.getLong("max_run_time")!=0))
                    {
                      throw new SDPAPIException("swmetering.exception.provide.proper.rc.rt",4001);
                    }
                
                    Long minRunCount = currentBean.getLong("min_run_count");
                    Long maxRunCount = currentBean.getLong("max_run_count");
                    if( minRunCount < 0  || minRunCount >= maxRunCount)
                    {
                       throw new SDPAPIException("swmetering.exception.provide.proper.rc.rt",4001);
                    }
                 }
              }    
          }
        }
	catch(Exception e)
	{
	   // Every exception from the checks above, including the SDPAPIExceptions they throw, is
	   // rethrown as an SDPAPIException with code 4004 that carries the original message.
	   throw new SDPAPIException(e.getMessage(),4004);
	}
        return true;
    }
}
